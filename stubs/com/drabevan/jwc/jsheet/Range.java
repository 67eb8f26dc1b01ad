/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CRange;

/**
 * A rectangle of cells: 1-based rows and columns, and a sheet index (-1 for
 * the active sheet). Written "A1:B5", "A1" or "R1C1..R5C3".
 */
public class Range implements java.io.Serializable {

    public int top;
    public int left;
    public int bottom;
    public int right;
    public short sheetIdx = -1;

    public Range(String ref) throws JSException {
        String s = ref == null ? "" : ref.trim();
        int split = s.indexOf("..") >= 0 ? s.indexOf("..") : s.indexOf(':');
        int[] from = Cell.parse(split < 0 ? s : s.substring(0, split));
        int[] to = split < 0 ? from : Cell.parse(s.substring(split + (s.charAt(split) == ':' ? 1 : 2)));
        if (from == null || to == null)
            throw new JSException((short) 3, "Invalid range reference: " + ref);
        top = Math.min(from[0], to[0]);
        bottom = Math.max(from[0], to[0]);
        left = Math.min(from[1], to[1]);
        right = Math.max(from[1], to[1]);
    }

    public Range(CRange range, short sheetIdx) {
        top = range.top;
        left = range.left;
        bottom = range.bottom;
        right = range.right;
        this.sheetIdx = sheetIdx;
    }

    /**
     * @return the sheet index this range stands on
     * @throws JSException if the sheet or the address is out of range
     */
    public short validate(short active, int count) throws JSException {
        return new Cell(top, left, sheetIdx).validate(active, count);
    }

    public CRange asCRange() {
        return new CRange(top, left, bottom, right);
    }

    /**
     * @return whether the cell's row and column lie in this range
     */
    public boolean contains(Cell cell) {
        return cell.row >= top && cell.row <= bottom && cell.col >= left && cell.col <= right;
    }
}
