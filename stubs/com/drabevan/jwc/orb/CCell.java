/*
 * Stand-in for the JSheet server's cell address (the real server can't be had).
 */
package com.drabevan.jwc.orb;

/**
 * A cell address on the server; row and column are 1-based.
 */
public class CCell implements java.io.Serializable {

    public int row;
    public int col;

    public CCell(int row, int col) {
        this.row = row;
        this.col = col;
    }
}
