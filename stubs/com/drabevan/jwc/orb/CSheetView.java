/*
 * Stand-in for the JSheet server's sheet view (the real server can't be had).
 */
package com.drabevan.jwc.orb;

import java.awt.Color;

/**
 * How a sheet is shown: row heights, column widths and background.
 */
public class CSheetView {

    private final CSheet sheet;

    /** The sheet's background; .xls sheets are white. */
    public Color bgColor = Color.WHITE;

    public CSheetView(CSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * @return the height of a (1-based) row in twips
     */
    public int getRowHeight(int row) throws CException {
        return sheet.getRowHeight(row);
    }

    /**
     * @return the width of a (1-based) column in twips
     */
    public int getColWidth(int col) throws CException {
        return sheet.getColWidth(col);
    }
}
