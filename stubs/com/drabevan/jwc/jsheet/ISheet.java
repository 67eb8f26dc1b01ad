/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CCell;
import com.drabevan.jwc.orb.CException;
import com.drabevan.jwc.orb.CSheet;
import com.drabevan.jwc.orb.CSheetView;
import com.drabevan.jwc.orb.CStyle;
import com.drabevan.jwc.orb.CValue;

/**
 * A client's handle on a sheet of the server.
 */
public class ISheet {

    private final CSheet sheet;
    private final CSheetView view;

    public ISheet(CSheet sheet) {
        this.sheet = sheet;
        this.view = new CSheetView(sheet);
    }

    public CSheetView getCSheetView() {
        return view;
    }

    public CSheet getCSheet() {
        return sheet;
    }

    public CStyle getCStyle(CCell cell) throws CException {
        return sheet.getStyle(cell);
    }

    /**
     * @return the client's rights on the cell: bit 2 means it may write
     */
    public int getCellProtection(CCell cell) throws CException {
        return sheet.getProtection(cell);
    }

    public String getCellEntry(CCell cell) throws CException {
        return sheet.getCellEntry(cell);
    }

    /**
     * @param options kept for the server's interface; the stand-in has one form
     */
    public String getCellHTML(CCell cell, int options) throws CException {
        return sheet.getCellHTML(cell);
    }

    public CValue getCellValue(CCell cell) throws CException {
        return sheet.getCellValue(cell);
    }
}
