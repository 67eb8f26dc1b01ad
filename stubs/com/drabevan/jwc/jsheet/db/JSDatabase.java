/*
 * Stand-in for the JSheet client library (the real one can't be had): the
 * server's database connection hands on to JDBC.
 */
package com.drabevan.jwc.jsheet.db;

import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.orb.CDatabase;
import com.drabevan.jwc.orb.DBException;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database connection of the server session.
 */
public class JSDatabase {

    private final CDatabase db;

    public JSDatabase(CDatabase db) {
        this.db = db;
    }

    /**
     * Runs a statement that returns no rows.
     */
    public void runSQL(String sql) throws JSDbException {
        try {
            Statement statement = db.connection.createStatement();
            try {
                statement.execute(sql);
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new JSDbException(new DBException(e.getMessage()));
        }
    }

    /**
     * Runs a query.
     *
     * @param scrollable kept for the server's interface; the cursor only goes forward
     * @return a cursor on its rows
     */
    public JSDbCursor runQuery(String sql, boolean scrollable) throws JSDbException {
        try {
            return new JSDbCursor(db.connection.createStatement().executeQuery(sql), db.session);
        } catch (SQLException e) {
            throw new JSDbException(new DBException(e.getMessage()));
        }
    }

    public void disconnect() throws JSException {
        try {
            db.connection.close();
        } catch (SQLException e) {
            throw new JSDbException(new DBException(e.getMessage()));
        }
    }
}
