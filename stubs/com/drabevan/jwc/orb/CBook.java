/*
 * Stand-in for a book on the JSheet server (the real server can't be had):
 * an .xls workbook worked by Apache POI (HSSF).
 */
package com.drabevan.jwc.orb;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

/**
 * A book on the server. Every client that has it open hears its cell changes.
 */
public class CBook {

    public final String name;
    final HSSFWorkbook workbook;
    final HSSFFormulaEvaluator evaluator;
    final DataFormatter formatter = new DataFormatter();
    private final boolean isShared;
    private final List clients = new ArrayList();
    private final List sheets = new ArrayList();

    /**
     * @param template the file to load, or null for a new book of one sheet
     */
    CBook(String name, File template, boolean isShared) throws CException {
        this.name = name;
        this.isShared = isShared;
        if (template == null) {
            workbook = new HSSFWorkbook();
            workbook.createSheet("Sheet1");
        } else {
            try {
                InputStream in = new FileInputStream(template);
                try {
                    workbook = new HSSFWorkbook(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new CException((short) 6, "Cannot open book " + template.getName() + ": " + e.getMessage());
            }
        }
        evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++)
            sheets.add(new CSheet(this, i));
    }

    /**
     * Adds a client to those that hear this book's changes.
     */
    public synchronized void join(JSClient client) {
        clients.add(client);
    }

    /**
     * Removes a client; a shared book that no client has open is closed.
     */
    public synchronized void leave(JSClient client) {
        clients.remove(client);
        if (isShared && clients.isEmpty())
            CServer.closed(this);
    }

    public synchronized String[] getSheetNames() {
        String[] names = new String[workbook.getNumberOfSheets()];
        for (int i = 0; i < names.length; i++)
            names[i] = workbook.getSheetName(i);
        return names;
    }

    /**
     * @return the sheet at that index
     */
    public CSheet getSheet(int index) throws CException {
        if (index < 0 || index >= sheets.size())
            throw new CException((short) 7, "Invalid sheet index " + index);
        return (CSheet) sheets.get(index);
    }

    /**
     * @return the range of a name defined in the book; its sheet id is the
     * sheet's index
     */
    public synchronized NamedRange getNamedRange(String rangeName) throws CException {
        Name n = workbook.getName(rangeName);
        if (n == null)
            throw new CException((short) 8, "Unknown name " + rangeName);
        AreaReference area = new AreaReference(n.getRefersToFormula(), SpreadsheetVersion.EXCEL97);
        CellReference first = area.getFirstCell();
        CellReference last = area.getLastCell();
        return new NamedRange(new CRange(first.getRow() + 1, first.getCol() + 1, last.getRow() + 1, last.getCol() + 1),
            workbook.getSheetIndex(first.getSheetName()));
    }

    /**
     * Writes the book to its file in the books folder.
     */
    public synchronized void save() throws CException {
        try {
            OutputStream out = new FileOutputStream(CServer.bookFile(name));
            try {
                workbook.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new CException((short) 9, "Cannot save book " + name + ": " + e.getMessage());
        }
    }

    /**
     * @return the display strings of every formula cell, by "sheet!A1"
     */
    Map formulaDisplays() {
        Map map = new HashMap();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            for (Iterator r = workbook.getSheetAt(i).iterator(); r.hasNext();) {
                for (Iterator c = ((Row) r.next()).iterator(); c.hasNext();) {
                    org.apache.poi.ss.usermodel.Cell cell = (org.apache.poi.ss.usermodel.Cell) c.next();
                    if (cell.getCellType() == CellType.FORMULA)
                        map.put(i + "!" + cell.getAddress(), formatter.formatCellValue(cell, evaluator));
                }
            }
        }
        return map;
    }

    /**
     * Recalculates after a cell was written and tells every client of the
     * cell and of each formula cell whose value changed.
     *
     * @param before formula display strings from before the change
     */
    void changed(int sheet, int row, int col, Map before) {
        evaluator.clearAllCachedResultValues();
        Map after = formulaDisplays();
        List cells = new ArrayList();
        cells.add(new Cell(row, col, (short) sheet));
        for (Iterator e = after.entrySet().iterator(); e.hasNext();) {
            Map.Entry entry = (Map.Entry) e.next();
            if (!entry.getValue().equals(before.get(entry.getKey()))) {
                String key = (String) entry.getKey();
                CellReference ref = new CellReference(key.substring(key.indexOf('!') + 1));
                cells.add(new Cell(ref.getRow() + 1, ref.getCol() + 1, Short.parseShort(key.substring(0, key.indexOf('!')))));
            }
        }
        Object[] listeners = clients.toArray();
        for (int i = 0; i < listeners.length; i++)
            for (int j = 0; j < cells.size(); j++)
                ((JSClient) listeners[i]).fireCellValueUpdated((Cell) cells.get(j));
    }

    /**
     * @return the POI sheet at that index
     */
    Sheet poiSheet(int index) {
        return workbook.getSheetAt(index);
    }
}
