/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import java.util.EventObject;

/**
 * A change on a sheet. The source is transient, so the sheet index and the
 * cell travel as fields.
 */
public class SheetEvent extends EventObject {

    private short sheet;
    private Cell cell;

    public SheetEvent(Object source, short sheet, Cell cell) {
        super(source);
        this.sheet = sheet;
        this.cell = cell;
    }

    /** @return the index of the sheet that changed */
    public short getSheet() {
        return sheet;
    }

    /** @return the cell that changed */
    public Cell getCell() {
        return cell;
    }
}
