/*
 * Stand-in for the JSheet server's cell data (the real server can't be had).
 */
package com.drabevan.jwc.orb;

/**
 * What the server sends for one cell: its display string.
 */
public class CCellData {

    /** The cell's value formatted as the sheet shows it. */
    public String formattedString;

    public CCellData(String formattedString) {
        this.formattedString = formattedString;
    }
}
