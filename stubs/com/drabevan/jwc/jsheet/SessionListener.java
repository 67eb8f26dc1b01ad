/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

/**
 * Hears a client's session: books opened and closed, server messages.
 */
public interface SessionListener {
    void bookOpened(SessionEvent e);
    void bookClosed(SessionEvent e);
    void messageReceived(SessionEvent e);
    void killClient(SessionEvent e);
}
