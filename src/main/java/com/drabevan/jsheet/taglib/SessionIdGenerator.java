package com.drabevan.jsheet.taglib;

import java.security.SecureRandom;

/**
 * Makes unique ids for the JSClientSession instances.
 */
public final class SessionIdGenerator {

    private static final SecureRandom random = new SecureRandom();
    private static long count = 0;

    private SessionIdGenerator() {
    }

    /**
     * @param prefix put before the id, or null
     * @return a new id, unique in this process and hard to guess
     */
    public static synchronized String generateId(String prefix) {
        return (prefix == null ? "" : prefix) + Long.toHexString(++count) + "-"
            + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
