/*
 * Stand-in for a client's session on the JSheet server (the real server
 * can't be had).
 */
package com.drabevan.jwc.orb;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One client's session: the books it reaches and its database connections.
 */
public class CSession {

    /** The book the client has open, or null. */
    public CBook book;

    /**
     * Opens a database connection: the JDBC URL of each database name is
     * the setting jsheet.server.db.NAME.
     */
    public CDatabase connect(String db, String user, String password) throws DBException {
        String url = CServer.setting("jsheet.server.db." + db);
        if (url == null)
            throw new DBException("Unknown database: " + db);
        try {
            return new CDatabase(DriverManager.getConnection(url, user, password), this);
        } catch (SQLException e) {
            throw new DBException(e.getMessage());
        }
    }

    /**
     * @return the client's own book by that name, else the shared one
     */
    public CBook findBook(String name) throws CException {
        if (book != null && book.name.equals(name))
            return book;
        return CServer.sharedBook(name);
    }
}
