/*
 * Stand-in for the JSheet server's database error (the real server can't be had).
 */
package com.drabevan.jwc.orb;

/**
 * A database error raised by the JSheet server stand-in.
 */
public class DBException extends CException {

    public DBException(String message) {
        super((short) 2, message);
    }
}
