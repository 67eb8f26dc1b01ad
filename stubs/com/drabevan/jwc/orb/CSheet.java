/*
 * Stand-in for a sheet on the JSheet server (the real server can't be had):
 * an HSSF sheet worked by Apache POI.
 */
package com.drabevan.jwc.orb;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * A sheet of a server book. Rows and columns are 1-based.
 */
public class CSheet {

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AaPp][Mm])?");

    private final CBook book;
    private final int index;

    CSheet(CBook book, int index) {
        this.book = book;
        this.index = index;
    }

    private Sheet sheet() {
        return book.poiSheet(index);
    }

    /**
     * @return the POI cell, or null when it doesn't exist
     */
    private Cell find(CCell at) throws CException {
        if (at.row < 1 || at.col < 1 || at.row > 65536 || at.col > 256)
            throw new CException((short) 4, "Invalid cell R" + at.row + "C" + at.col);
        Row row = sheet().getRow(at.row - 1);
        return row == null ? null : row.getCell(at.col - 1);
    }

    private Cell create(CCell at) throws CException {
        Cell cell = find(at);
        if (cell != null)
            return cell;
        Row row = sheet().getRow(at.row - 1);
        if (row == null)
            row = sheet().createRow(at.row - 1);
        return row.createCell(at.col - 1);
    }

    /**
     * @return the cell's value formatted as the sheet shows it
     */
    public CCellData getCellData(CCell at) throws CException {
        synchronized (book) {
            Cell cell = find(at);
            return new CCellData(cell == null ? "" : book.formatter.formatCellValue(cell, book.evaluator));
        }
    }

    /**
     * @return the display strings of a range, row by row
     */
    public CCellData[] getRangeData(CRange range) throws CException {
        int cols = range.right - range.left + 1;
        CCellData[] data = new CCellData[(range.bottom - range.top + 1) * cols];
        for (int i = 0; i < data.length; i++)
            data[i] = getCellData(new CCell(range.top + i / cols, range.left + i % cols));
        return data;
    }

    /**
     * @return the entry of a cell, as it would be typed: "=" and the formula,
     * a plain number, or the text
     */
    public String getCellEntry(CCell at) throws CException {
        synchronized (book) {
            Cell cell = find(at);
            if (cell == null)
                return "";
            switch (cell.getCellType()) {
            case FORMULA:
                return "=" + cell.getCellFormula();
            case NUMERIC:
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            default:
                return "";
            }
        }
    }

    /**
     * @return the computed value of a cell
     */
    public CValue getCellValue(CCell at) throws CException {
        synchronized (book) {
            Cell cell = find(at);
            CValue value = new CValue();
            if (cell == null)
                return value;
            CellValue computed = book.evaluator.evaluate(cell);
            if (computed == null)
                return value;
            if (computed.getCellType() == CellType.NUMERIC) {
                value.type = CValue.NUMBER;
                value.numVal = computed.getNumberValue();
                value.date = DateUtil.isADateFormat(cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
            } else if (computed.getCellType() == CellType.STRING) {
                value.type = CValue.STRING;
                value.strVal = computed.getStringValue();
            } else if (computed.getCellType() == CellType.BOOLEAN) {
                value.type = CValue.BOOLEAN;
                value.numVal = computed.getBooleanValue() ? 1 : 0;
            }
            return value;
        }
    }

    /**
     * Writes an entry as a user would type it: "" empties the cell, "=..."
     * is a formula, a number is a number, "h:mm[:ss] [AM|PM]" is a time,
     * anything else is text.
     */
    public void setCellEntry(CCell at, String entry) throws CException {
        synchronized (book) {
            Map before = book.formulaDisplays();
            Cell cell = create(at);
            String s = entry.trim();
            Matcher time = TIME.matcher(s);
            if (s.length() == 0) {
                cell.setBlank();
            } else if (s.startsWith("=")) {
                try {
                    cell.setCellFormula(s.substring(1));
                } catch (FormulaParseException e) {
                    throw new CException((short) 10, "Invalid formula " + s + ": " + e.getMessage());
                }
            } else if (NUMBER.matcher(s).matches()) {
                cell.setCellValue(Double.parseDouble(s));
            } else if (time.matches()) {
                int hour = Integer.parseInt(time.group(1)) % (time.group(4) == null ? 24 : 12);
                if (time.group(4) != null && time.group(4).equalsIgnoreCase("pm"))
                    hour += 12;
                int seconds = hour * 3600 + Integer.parseInt(time.group(2)) * 60
                    + (time.group(3) == null ? 0 : Integer.parseInt(time.group(3)));
                cell.setCellValue(seconds / 86400.0);
                if (!DateUtil.isCellDateFormatted(cell)) {
                    CellStyle style = book.workbook.createCellStyle();
                    style.cloneStyleFrom(cell.getCellStyle());
                    style.setDataFormat(book.workbook.createDataFormat().getFormat("h:mm AM/PM"));
                    cell.setCellStyle(style);
                }
            } else {
                cell.setCellValue(entry);
            }
            book.changed(index, at.row, at.col, before);
        }
    }

    /**
     * Writes a value: empty, a number or text.
     */
    public void setCellValue(CCell at, CValue value) throws CException {
        synchronized (book) {
            Map before = book.formulaDisplays();
            Cell cell = create(at);
            if (value.type == CValue.NUMBER)
                cell.setCellValue(value.numVal);
            else if (value.type == CValue.STRING)
                cell.setCellValue(value.strVal);
            else if (value.type == CValue.BOOLEAN)
                cell.setCellValue(value.numVal != 0);
            else
                cell.setBlank();
            book.changed(index, at.row, at.col, before);
        }
    }

    /**
     * @return the cell's background
     */
    public CStyle getStyle(CCell at) throws CException {
        synchronized (book) {
            Cell cell = find(at);
            if (cell == null || cell.getCellStyle().getFillPattern() != FillPatternType.SOLID_FOREGROUND)
                return new CStyle(null);
            HSSFColor color = ((HSSFCellStyle) cell.getCellStyle()).getFillForegroundColorColor();
            if (color == null)
                return new CStyle(null);
            short[] rgb = color.getTriplet();
            return new CStyle(new Color(rgb[0], rgb[1], rgb[2]));
        }
    }

    /**
     * @return 1 (may read), plus 2 (may write) unless the sheet is protected
     * and the cell locked
     */
    public int getProtection(CCell at) throws CException {
        synchronized (book) {
            Cell cell = find(at);
            boolean locked = cell == null ? true : cell.getCellStyle().getLocked();
            return sheet().getProtect() && locked ? 1 : 3;
        }
    }

    /**
     * @return the cell's display string as HTML, in bold or italic as its
     * font is
     */
    public String getCellHTML(CCell at) throws CException {
        String text = getCellData(at).formattedString;
        if (text.length() == 0)
            return "&nbsp;";
        StringBuffer html = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            html.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
        synchronized (book) {
            Font font = book.workbook.getFontAt(find(at).getCellStyle().getFontIndex());
            if (font.getBold())
                html.insert(0, "<b>").append("</b>");
            if (font.getItalic())
                html.insert(0, "<i>").append("</i>");
        }
        return html.toString();
    }

    /**
     * @return the last used cell of the sheet (R1C1 when it is empty)
     * @param rowIdx kept for the server's interface; the stand-in ignores it
     * @param colIdx kept for the server's interface; the stand-in ignores it
     */
    public CCell getLastCell(int rowIdx, int colIdx) throws CException {
        synchronized (book) {
            int lastRow = 1;
            int lastCol = 1;
            for (java.util.Iterator r = sheet().iterator(); r.hasNext();) {
                Row row = (Row) r.next();
                if (row.getLastCellNum() > 0) {
                    lastRow = Math.max(lastRow, row.getRowNum() + 1);
                    lastCol = Math.max(lastCol, row.getLastCellNum());
                }
            }
            return new CCell(lastRow, lastCol);
        }
    }

    /**
     * @return the height of a row in twips
     */
    int getRowHeight(int row) {
        synchronized (book) {
            Row r = sheet().getRow(row - 1);
            return r == null ? sheet().getDefaultRowHeight() : r.getHeight();
        }
    }

    /**
     * @return the width of a column in twips
     */
    int getColWidth(int col) {
        synchronized (book) {
            return Math.round(sheet().getColumnWidthInPixels(col - 1) * 15);
        }
    }

    /**
     * @return the chart of the name the book defines for its numbers, at
     * 400 by 300 pixels
     */
    public CChart getChart(String name) throws CException {
        NamedRange named = book.getNamedRange(name);
        return book.getSheet(named.sheetNMID).newChartImage(null, null, named.range, 400, 300);
    }

    /**
     * Makes a chart of a range's numbers.
     *
     * @param template the chart template; the stand-in draws bars whatever it names
     * @param fileName kept for the server's interface; the stand-in writes no file
     */
    public CChart newChartImage(String template, String fileName, CRange range, int width, int height)
        throws CException {
        int cols = range.right - range.left + 1;
        double[] values = new double[(range.bottom - range.top + 1) * cols];
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            CValue v = getCellValue(new CCell(range.top + i / cols, range.left + i % cols));
            if (v.type == CValue.NUMBER)
                values[count++] = v.numVal;
        }
        double[] numbers = new double[count];
        System.arraycopy(values, 0, numbers, 0, count);
        return new CChart(numbers, width, height);
    }
}
