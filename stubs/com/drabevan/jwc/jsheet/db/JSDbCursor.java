/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet.db;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.orb.CBook;
import com.drabevan.jwc.orb.CCell;
import com.drabevan.jwc.orb.CException;
import com.drabevan.jwc.orb.CSession;
import com.drabevan.jwc.orb.CSheet;
import com.drabevan.jwc.orb.CValue;
import com.drabevan.jwc.orb.DBException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The rows of a query, fetched into the cells of a book.
 */
public class JSDbCursor {

    /** Fetch mode: the next row. */
    public static final int NEXT = 2;
    /** Fetch mode: every remaining row. */
    public static final int ALL = 8;

    private final ResultSet rows;
    private final CSession session;

    JSDbCursor(ResultSet rows, CSession session) {
        this.rows = rows;
        this.session = session;
    }

    /**
     * Writes rows into a book, one column a cell to the right and one row a
     * row down from the target cell.
     *
     * @param target "Book:Sheet!A1"
     * @param mode ALL (8) for every row, NEXT (2) for the next row
     */
    public void fetchInto(String target, int mode) throws JSException {
        int colon = target.indexOf(':');
        int bang = target.lastIndexOf('!');
        if (colon < 0 || bang < colon)
            throw new JSException((short) 20, "Invalid fetch target " + target);
        try {
            CBook book = session.findBook(target.substring(0, colon));
            int sheet = Arrays.asList(book.getSheetNames()).indexOf(target.substring(colon + 1, bang));
            CSheet cs = book.getSheet(sheet);
            Cell at = new Cell(target.substring(bang + 1));
            int columns = rows.getMetaData().getColumnCount();
            for (int r = 0; (mode == ALL || r == 0) && rows.next(); r++) {
                for (int c = 0; c < columns; c++) {
                    Object o = rows.getObject(c + 1);
                    CValue value = new CValue();
                    if (o instanceof Number) {
                        value.type = CValue.NUMBER;
                        value.numVal = ((Number) o).doubleValue();
                    } else if (o != null) {
                        value.type = CValue.STRING;
                        value.strVal = o.toString();
                    }
                    cs.setCellValue(new CCell(at.row + r, at.col + c), value);
                }
            }
        } catch (CException e) {
            throw new JSException(e);
        } catch (SQLException e) {
            throw new JSDbException(new DBException(e.getMessage()));
        }
    }

    public void closeCursor() throws JSDbException {
        try {
            rows.getStatement().close();
        } catch (SQLException e) {
            throw new JSDbException(new DBException(e.getMessage()));
        }
    }
}
