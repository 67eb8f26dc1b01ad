/*
 * Stand-in for the JSheet server's cell value (the real server can't be had).
 */
package com.drabevan.jwc.orb;

/**
 * A cell value: empty, a number (possibly a date, in serial days), a string
 * or a boolean.
 */
public class CValue implements java.io.Serializable {

    public static final int NULL = 0;
    public static final int NUMBER = 1;
    public static final int STRING = 2;
    public static final int BOOLEAN = 3;

    public int type = NULL;
    public double numVal;
    public String strVal;
    /** Whether a number is shown as a date or time. */
    public boolean date;

    /**
     * Makes this the empty value.
     */
    public void nullVal(boolean value) {
        type = NULL;
        strVal = null;
    }
}
