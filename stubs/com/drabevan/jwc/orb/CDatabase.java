/*
 * Stand-in for the JSheet server's database connection (the real server
 * can't be had): it hands on to JDBC.
 */
package com.drabevan.jwc.orb;

import java.sql.Connection;

/**
 * An open JDBC connection of a server session.
 */
public class CDatabase {

    public Connection connection;
    public CSession session;

    public CDatabase(Connection connection, CSession session) {
        this.connection = connection;
        this.session = session;
    }
}
