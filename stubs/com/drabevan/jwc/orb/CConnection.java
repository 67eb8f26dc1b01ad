/*
 * Stand-in for a client's connection to the JSheet server (the real server
 * can't be had): the server runs in-process.
 */
package com.drabevan.jwc.orb;

/**
 * A client's connection to the in-process server.
 */
public class CConnection {

    private CSession session;

    public CConnection(CSession session) {
        this.session = session;
    }

    public CSession getSession() {
        return session;
    }
}
