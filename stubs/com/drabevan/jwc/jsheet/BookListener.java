/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

/**
 * Hears a book: its sheets, its clients, saving and the active sheet.
 */
public interface BookListener {
    void sheetNameChanged(BookEvent e);
    void sheetMoved(BookEvent e);
    void sheetInserted(BookEvent e);
    void sheetRemoved(BookEvent e);
    void clientJoined(BookEvent e);
    void clientLeft(BookEvent e);
    void bookSaved(BookEvent e);
    void activeSheetChanged(BookEvent e);
    void bookClosed(BookEvent e);
}
