/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

import com.drabevan.jwc.orb.CValue;

/**
 * A cell's computed value as the client sees it.
 */
public class JSValue {

    private final CValue value;

    public JSValue(CValue value) {
        this.value = value;
    }

    /**
     * @return the date in serial days
     * @throws JSException unless the cell holds a date or time
     */
    public double get_dateTime() throws JSException {
        if (value.type != CValue.NUMBER || !value.date)
            throw new JSException((short) 14, "Not a date");
        return value.numVal;
    }

    /**
     * @return the number (0 for an empty cell, 1 or 0 for a boolean)
     * @throws JSException if the cell holds text
     */
    public double get_numVal() throws JSException {
        if (value.type == CValue.STRING)
            throw new JSException((short) 15, "Not a number: " + value.strVal);
        return value.numVal;
    }

    public boolean isNumber() {
        return value.type == CValue.NUMBER;
    }

    /**
     * @return the text ("" for an empty cell, TRUE or FALSE for a boolean)
     */
    public String get_strVal() {
        if (value.type == CValue.BOOLEAN)
            return value.numVal != 0 ? "TRUE" : "FALSE";
        return value.strVal == null ? "" : value.strVal;
    }
}
