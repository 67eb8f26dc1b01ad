/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import java.util.EventObject;

/**
 * A change to a client's session: a book opened or closed. The source is
 * transient, so the book name travels as a field.
 */
public class SessionEvent extends EventObject {

    private String bookName;

    public SessionEvent(Object source, String bookName) {
        super(source);
        this.bookName = bookName;
    }

    public String getBookName() {
        return bookName;
    }
}
