/*
 * Stand-in for the JSheet client library (the real one can't be had).
 */
package com.drabevan.jwc.jsheet;

/**
 * Hears the sheets of a book: cell values, styles, sizes and views.
 */
public interface SheetListener {
    void cellValueUpdated(SheetEvent e);
    void insertedRight(SheetEvent e);
    void insertedDown(SheetEvent e);
    void deletedLeft(SheetEvent e);
    void deletedUp(SheetEvent e);
    void cellStyleUpdated(SheetEvent e);
    void rangeStyleUpdated(SheetEvent e);
    void styleIndexCleared(SheetEvent e);
    void rowHeightUpdated(SheetEvent e);
    void colWidthUpdated(SheetEvent e);
    void sheetPropertiesUpdated(SheetEvent e);
    void topRowChanged(SheetEvent e);
    void leftColChanged(SheetEvent e);
    void textModified(SheetEvent e);
    void activeCellChanged(SheetEvent e);
    void doubleClicked(SheetEvent e);
}
