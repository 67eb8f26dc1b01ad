/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CException;
import com.drabevan.jwc.orb.CSheetView;

import java.awt.Color;

/**
 * Reads the properties of a sheet's view.
 */
public final class SheetProperties {

    private SheetProperties() {
    }

    public static Color getBGColor(CSheetView view) throws CException {
        return view.bgColor;
    }
}
