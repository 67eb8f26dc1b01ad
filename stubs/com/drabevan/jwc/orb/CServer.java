/*
 * Stand-in for the JSheet server (the real server can't be had): an
 * in-process server whose books are .xls files in a folder, worked by
 * Apache POI. Its settings come from jsheet-server.properties on the class
 * path; a system property of the same name overrides each.
 */
package com.drabevan.jwc.orb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The in-process server: its settings, its book files and its shared books.
 */
public final class CServer {

    private static Properties settings;

    /** Shared books by name: one object for every client. */
    private static Map shared = new HashMap();

    private static int bookCount = 0;

    private CServer() {
    }

    /**
     * @return the setting, or null
     */
    public static synchronized String setting(String key) {
        if (settings == null) {
            settings = new Properties();
            InputStream in = CServer.class.getResourceAsStream("/jsheet-server.properties");
            try {
                if (in != null) {
                    settings.load(in);
                    in.close();
                }
            } catch (IOException e) {
                // no settings: system properties only
            }
        }
        return System.getProperty(key, settings.getProperty(key));
    }

    /**
     * @return the file of a book in the folder named by jsheet.server.books
     */
    static File bookFile(String name) {
        return new File(setting("jsheet.server.books"), name + ".xls");
    }

    /**
     * @return a book name without its .xls ending
     */
    static String bookName(String name) {
        return name.toLowerCase().endsWith(".xls") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * Opens a book for a client.
     *
     * @param name the book's name; "" gives a new name
     * @param template the book file to load, or null for a new empty book
     * @param isShared whether the book is one object for every client
     */
    public static synchronized CBook open(String name, String template, boolean isShared) throws CException {
        name = bookName(name);
        if (name.length() == 0)
            name = "Book" + (++bookCount);
        CBook book = isShared ? (CBook) shared.get(name) : null;
        if (book == null) {
            book = new CBook(name, template == null ? null : bookFile(bookName(template)), isShared);
            if (isShared)
                shared.put(name, book);
        }
        return book;
    }

    /**
     * @return the shared book by that name
     */
    static synchronized CBook sharedBook(String name) throws CException {
        CBook book = (CBook) shared.get(bookName(name));
        if (book == null)
            throw new CException((short) 5, "No open book named " + name);
        return book;
    }

    /**
     * Forgets a shared book that no client has open.
     */
    static synchronized void closed(CBook book) {
        if (shared.get(book.name) == book)
            shared.remove(book.name);
    }
}
