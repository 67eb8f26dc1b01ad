/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CBook;
import com.drabevan.jwc.orb.CException;

/**
 * A client's handle on a server book, with the client's own active sheet.
 */
public class IBook {

    private final JSClient client;
    private final CBook book;
    private short activeSheet = 0;

    public IBook(JSClient client, CBook book) {
        this.client = client;
        this.book = book;
    }

    public CBook getCBook() {
        return book;
    }

    public ISheet getSheetAt(short index) throws CException {
        return new ISheet(book.getSheet(index));
    }

    public String[] getSheetNames() throws CException {
        return book.getSheetNames();
    }

    public short getActiveSheet() throws CException {
        return activeSheet;
    }

    public void setActiveSheet(short index) throws CException {
        book.getSheet(index);
        activeSheet = index;
        client.fireActiveSheetChanged(index);
    }

    /**
     * @return the index of the sheet with that id (the stand-in's ids are
     * the indexes)
     */
    public short getIndex(int sheetNMID) throws CException {
        book.getSheet(sheetNMID);
        return (short) sheetNMID;
    }
}
