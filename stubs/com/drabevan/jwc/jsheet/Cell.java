/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CCell;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A cell address: 1-based row and column, and a sheet index (-1 for the
 * active sheet). Written "A1" or "R1C1".
 */
public class Cell implements java.io.Serializable {

    private static final Pattern RC = Pattern.compile("R(\\d+)C(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern A1 = Pattern.compile("\\$?([A-Z]{1,3})\\$?(\\d+)", Pattern.CASE_INSENSITIVE);

    public int row;
    public int col;
    public short sheetIdx = -1;

    /**
     * @param ref "A1" or "R1C1"
     */
    public Cell(String ref) throws JSException {
        int[] rc = parse(ref == null ? "" : ref.trim());
        if (rc == null)
            throw new JSException((short) 3, "Invalid cell reference: " + ref);
        row = rc[0];
        col = rc[1];
    }

    public Cell(int row, int col, short sheetIdx) {
        this.row = row;
        this.col = col;
        this.sheetIdx = sheetIdx;
    }

    public Cell(CCell cell, short sheetIdx) {
        this(cell.row, cell.col, sheetIdx);
    }

    /**
     * @return {row, col} of an "A1" or "R1C1" reference, or null
     */
    static int[] parse(String ref) {
        Matcher m = RC.matcher(ref);
        if (m.matches())
            return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        m = A1.matcher(ref);
        if (!m.matches())
            return null;
        int col = 0;
        String letters = m.group(1).toUpperCase();
        for (int i = 0; i < letters.length(); i++)
            col = col * 26 + (letters.charAt(i) - 'A' + 1);
        return new int[] {Integer.parseInt(m.group(2)), col};
    }

    public CCell getAsCCell() {
        return new CCell(row, col);
    }

    /**
     * @return the sheet index this cell stands on
     * @throws JSException if the sheet or the address is out of range
     */
    public short validate(short active, int count) throws JSException {
        short idx = sheetIdx < 0 ? active : sheetIdx;
        if (idx < 0 || idx >= count || row < 1 || col < 1)
            throw new JSException((short) 4, "Invalid cell R" + row + "C" + col + " on sheet " + idx);
        return idx;
    }
}
