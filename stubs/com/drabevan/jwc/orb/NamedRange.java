/*
 * Stand-in for the JSheet server's named range (the real server can't be had).
 */
package com.drabevan.jwc.orb;

/**
 * A name defined in a book: its range and the id of the sheet it stands on.
 */
public class NamedRange {

    public CRange range;
    public int sheetNMID;

    public NamedRange(CRange range, int sheetNMID) {
        this.range = range;
        this.sheetNMID = sheetNMID;
    }
}
