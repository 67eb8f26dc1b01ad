/*
 * Stand-in for the JSheet utility library (the real one can't be had).
 */
package com.drabevan.util;

/**
 * Unit conversions.
 */
public final class Util {

    /** Twips (1/1440 inch) in one pixel at 96 pixels an inch. */
    private static final int TWIPS_PER_PIXEL = 15;

    private Util() {
    }

    /**
     * @return the twips as whole pixels
     */
    public static int convertT2P(int twips) {
        return Math.round(twips / (float) TWIPS_PER_PIXEL);
    }
}
