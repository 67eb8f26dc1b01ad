/*
 * Stand-in for the JSheet server's error (the real server can't be had).
 */
package com.drabevan.jwc.orb;

/**
 * An error raised by the JSheet server stand-in.
 */
public class CException extends Exception {

    /** The server's error number. */
    public short errorNum;

    public CException(short errorNum, String message) {
        super(message);
        this.errorNum = errorNum;
    }

    public CException(String message) {
        this((short) 1, message);
    }
}
