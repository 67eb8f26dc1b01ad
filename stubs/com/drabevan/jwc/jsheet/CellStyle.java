/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CStyle;

import java.awt.Color;

/**
 * A cell's style as the client sees it.
 */
public class CellStyle {

    private final CStyle style;

    public CellStyle(CStyle style) {
        this.style = style;
    }

    /** @return the cell's solid background, or null */
    public Color getBGColor() {
        return style.bgColor;
    }
}
