/*
 * Stand-in for the JSheet servlet helpers (the real library can't be had).
 */
package com.drabevan.jwc.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters with defaults.
 */
public final class ServletUtil {

    private ServletUtil() {
    }

    /**
     * @return the parameter, or the default when it is missing
     */
    public static String getStringParameter(HttpServletRequest req, String name, String def) {
        String value = req.getParameter(name);
        return value == null ? def : value;
    }

    /**
     * @return the parameter as an int, or the default when it is missing or
     * not a number
     */
    public static int getIntParameter(HttpServletRequest req, String name, int def) {
        try {
            return Integer.parseInt(req.getParameter(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
