/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import java.util.EventObject;

/**
 * A change to a book: saved, active sheet changed. The source is transient,
 * so the book name and sheet index travel as fields.
 */
public class BookEvent extends EventObject {

    private String bookName;
    private short sheet;

    public BookEvent(Object source, String bookName, short sheet) {
        super(source);
        this.bookName = bookName;
        this.sheet = sheet;
    }

    public String getBookName() {
        return bookName;
    }

    public short getSheet() {
        return sheet;
    }
}
