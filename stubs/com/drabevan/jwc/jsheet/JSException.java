/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CException;

/**
 * An error reported by the JSheet server to its client. Travels to the
 * applet serialized, so it keeps only its number and message.
 */
public class JSException extends Exception {

    private short errorNum;

    public JSException(short errorNum, String message) {
        super(message);
        this.errorNum = errorNum;
    }

    public JSException(CException e) {
        this(e.errorNum, e.getMessage());
    }

    /** @return the server's error number */
    public short getErrorNumber() {
        return errorNum;
    }
}
