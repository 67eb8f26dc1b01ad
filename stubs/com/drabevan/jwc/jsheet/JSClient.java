/*
 * Stand-in for the JSheet client library (the real one can't be had). It
 * reaches the in-process server stand-in of com.drabevan.jwc.orb.
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CBook;
import com.drabevan.jwc.orb.CConnection;
import com.drabevan.jwc.orb.CException;
import com.drabevan.jwc.orb.CServer;
import com.drabevan.jwc.orb.CSession;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * A client of the JSheet server: it connects, opens one book at a time and
 * reads and writes its cells.
 */
public class JSClient {

    private static final int DEFAULT_CALL_TIMEOUT = 30000;
    private static int callTimeout = DEFAULT_CALL_TIMEOUT;

    /** The open book, or null. */
    protected IBook book = null;

    /** The connection to the server, or null. */
    protected CConnection connection = null;

    /** The largest range, in K, that one call may read. */
    protected int m_iMaxGetDataSize = 1024 * 1024;

    private final Vector sessionListeners = new Vector();
    private final Vector bookListeners = new Vector();
    private final Vector sheetListeners = new Vector();
    private boolean openNewBook = true;
    private boolean showInfoDialogs = true;
    private boolean connectAtStartup = true;
    private boolean loadbalance = false;
    private int port = 0;

    public static void setCallTimeout(int millis) {
        callTimeout = millis;
    }

    public static int getCallTimeout() {
        return callTimeout;
    }

    public static void resetCallTimeout() {
        callTimeout = DEFAULT_CALL_TIMEOUT;
    }

    public void setOpenNewBook(boolean value) {
        openNewBook = value;
    }

    public void setShowInfoDialogs(boolean value) {
        showInfoDialogs = value;
    }

    public void setConnectAtStartup(boolean value) {
        connectAtStartup = value;
    }

    public void setPort(int value) {
        port = value;
    }

    public void setLoadbalance(boolean value) {
        loadbalance = value;
    }

    /**
     * Starts the client; the in-process server needs nothing started.
     */
    public void start() {
    }

    /**
     * Connects to the server. The stand-in runs in this process, so any host
     * reaches it.
     */
    public void connect(String host, String user, String password) throws JSException {
        connection = new CConnection(new CSession());
    }

    /**
     * Closes the open book and drops the connection.
     */
    public void disconnect() throws JSException {
        if (book != null)
            closeBook();
        connection = null;
    }

    private CSession session() throws JSException {
        if (connection == null)
            throw new JSException((short) 16, "Not connected");
        return connection.getSession();
    }

    private void open(String name, String template, int shareMode) throws JSException {
        CSession session = session();
        if (book != null)
            throw new JSException((short) 17, "A book is open already");
        try {
            CBook cbook = CServer.open(name, template, shareMode == 1);
            cbook.join(this);
            session.book = cbook;
            book = new IBook(this, cbook);
        } catch (CException e) {
            throw new JSException(e);
        }
        SessionEvent event = new SessionEvent(this, getBookName());
        for (int i = 0; i < sessionListeners.size(); i++)
            ((SessionListener) sessionListeners.get(i)).bookOpened(event);
    }

    /**
     * Opens a book of the books folder.
     *
     * @param shareMode 1 shared, 2 not
     * @param password kept for the server's interface; the stand-in's books have none
     */
    public void openBook(String name, int shareMode, String password) throws JSException {
        open(name, name, shareMode);
    }

    /**
     * Opens a new empty book.
     */
    public void newBook(String name, int shareMode) throws JSException {
        open(name, null, shareMode);
    }

    /**
     * Opens a new book as a copy of a template of the books folder.
     */
    public void newBookFromTemplate(String name, String template, String password, int shareMode)
        throws JSException {
        open(name, template, shareMode);
    }

    public void closeBook() throws JSException {
        if (book == null)
            throw new JSException((short) 18, "No book is open");
        String name = getBookName();
        book.getCBook().leave(this);
        book = null;
        session().book = null;
        SessionEvent event = new SessionEvent(this, name);
        for (int i = 0; i < sessionListeners.size(); i++)
            ((SessionListener) sessionListeners.get(i)).bookClosed(event);
    }

    /**
     * Writes the open book to its file.
     */
    public void saveBook() throws JSException {
        try {
            checkBook().getCBook().save();
        } catch (CException e) {
            throw new JSException(e);
        }
        BookEvent event = new BookEvent(this, getBookName(), (short) -1);
        for (int i = 0; i < bookListeners.size(); i++)
            ((BookListener) bookListeners.get(i)).bookSaved(event);
    }

    private IBook checkBook() throws JSException {
        if (book == null)
            throw new JSException((short) 18, "No book is open");
        return book;
    }

    public boolean isBookOpen() {
        return book != null;
    }

    public String getBookName() {
        return book == null ? null : book.getCBook().name;
    }

    /**
     * @return the name of the active sheet
     */
    public String getSheetName() throws JSException {
        return getSheetNames()[getActiveSheet()];
    }

    public String[] getSheetNames() throws JSException {
        try {
            return checkBook().getSheetNames();
        } catch (CException e) {
            throw new JSException(e);
        }
    }

    public short getActiveSheet() throws JSException {
        try {
            return checkBook().getActiveSheet();
        } catch (CException e) {
            throw new JSException(e);
        }
    }

    public void setActiveSheet(short index) throws JSException {
        try {
            checkBook().setActiveSheet(index);
        } catch (CException e) {
            throw new JSException(e);
        }
    }

    /**
     * @return the range of a name the book defines
     */
    public Range getNamedRange(String name) throws JSException {
        try {
            com.drabevan.jwc.orb.NamedRange named = checkBook().getCBook().getNamedRange(name);
            return new Range(named.range, book.getIndex(named.sheetNMID));
        } catch (CException e) {
            throw new JSException(e);
        }
    }

    /**
     * Runs a script: one assignment a line, "CELL = ENTRY", where CELL is
     * "A1", "R1C1" or "Sheet!A1" and ENTRY is what a user would type into
     * the cell. Blank lines are skipped.
     */
    public void executeScript(String script) throws JSException {
        BufferedReader lines = new BufferedReader(new StringReader(script));
        try {
            String line;
            for (int n = 1; (line = lines.readLine()) != null; n++) {
                if (line.trim().length() == 0)
                    continue;
                int eq = line.indexOf('=');
                if (eq < 0)
                    throw new JSException((short) 19, "Script line " + n + ": no assignment: " + line);
                String target = line.substring(0, eq).trim();
                int bang = target.lastIndexOf('!');
                short sheet = getActiveSheet();
                if (bang >= 0) {
                    sheet = (short) java.util.Arrays.asList(getSheetNames()).indexOf(target.substring(0, bang));
                    target = target.substring(bang + 1);
                }
                Cell cell = new Cell(target);
                book.getSheetAt(cell.validate(sheet, getSheetNames().length)).getCSheet()
                    .setCellEntry(cell.getAsCCell(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new JSException((short) 19, e.getMessage());
        } catch (CException e) {
            throw new JSException(e);
        }
    }

    /**
     * @param options passed on to the sheet
     * @return the cell's display string as HTML
     */
    public String getCellHTML(Cell cell, Integer options) throws JSException {
        try {
            short sheet = cell.validate(getActiveSheet(), getSheetNames().length);
            return book.getSheetAt(sheet).getCellHTML(cell.getAsCCell(), options.intValue());
        } catch (CException e) {
            throw new JSException(e);
        }
    }

    /**
     * @return the colour as "#rrggbb", or "" for none
     */
    public String colorToHTMLColor(Color color) {
        if (color == null)
            return "";
        String hex = Integer.toHexString(color.getRGB() & 0xffffff);
        return "#" + "000000".substring(hex.length()) + hex;
    }

    public void addSessionListener(SessionListener l) {
        sessionListeners.add(l);
    }

    public void removeSessionListener(SessionListener l) {
        sessionListeners.remove(l);
    }

    public void addBookListener(BookListener l) {
        bookListeners.add(l);
    }

    public void removeBookListener(BookListener l) {
        bookListeners.remove(l);
    }

    public void addSheetListener(SheetListener l) {
        sheetListeners.add(l);
    }

    public void removeSheetListener(SheetListener l) {
        sheetListeners.remove(l);
    }

    /**
     * Tells this client's sheet listeners that a cell of its book changed.
     */
    public void fireCellValueUpdated(Cell cell) {
        SheetEvent event = new SheetEvent(this, cell.sheetIdx, cell);
        for (int i = 0; i < sheetListeners.size(); i++)
            ((SheetListener) sheetListeners.get(i)).cellValueUpdated(event);
    }

    /**
     * Tells this client's book listeners that its active sheet changed.
     */
    void fireActiveSheetChanged(short index) {
        BookEvent event = new BookEvent(this, getBookName(), index);
        for (int i = 0; i < bookListeners.size(); i++)
            ((BookListener) bookListeners.get(i)).activeSheetChanged(event);
    }
}
