/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet.db;

import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.orb.DBException;

/**
 * A database error reported by the JSheet server.
 */
public class JSDbException extends JSException {

    public JSDbException(DBException e) {
        super(e);
    }
}
