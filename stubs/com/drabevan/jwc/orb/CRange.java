/*
 * Stand-in for the JSheet server's range address (the real server can't be had).
 */
package com.drabevan.jwc.orb;

/**
 * A rectangle of cells on the server; rows and columns are 1-based.
 */
public class CRange {

    public int top;
    public int left;
    public int bottom;
    public int right;

    public CRange(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
