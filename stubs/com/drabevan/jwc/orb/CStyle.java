/*
 * Stand-in for the JSheet server's cell style (the real server can't be had).
 */
package com.drabevan.jwc.orb;

import java.awt.Color;

/**
 * The part of a cell's style that the client reads: its background.
 */
public class CStyle {

    /** The solid fill of the cell, or null when it has none. */
    public Color bgColor;

    public CStyle(Color bgColor) {
        this.bgColor = bgColor;
    }
}
