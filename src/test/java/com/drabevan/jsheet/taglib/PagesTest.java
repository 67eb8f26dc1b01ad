/*
 * Drives the connect, control, table and script pages of the embedded web app over HTTP and checks
 * the returned HTML for expected fragments and error messages. Each test makes its own
 * WebApp.Browser, whose kept cookie ties its requests to one session. The save test also reads the
 * written workbook back with POI to confirm that the cell values reached the file.
 */
package com.drabevan.jsheet.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connect, form and control tags through real pages.
 */
public class PagesTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * Asserts that each fragment is in the page; the failure message names the missing fragment
     * and prints the whole page.
     */
    static void has(String page, String... parts) {
        for (int i = 0; i < parts.length; i++)
            assertTrue("missing " + parts[i] + " in\n" + page, page.contains(parts[i]));
    }

    /**
     * Takes the first client= and the thirteen characters after it, and is used only to compare
     * the clients of two pages.
     */
    private static String clientId(String page) {
        return page.substring(page.indexOf("client="), page.indexOf("client=") + 20);
    }

    @Test
    public void examplePageShowsTheBook() throws Exception {
        has(new WebApp.Browser().get("/"), "value='Alice'", "<option selected value='Green'>",
            "value='Dec 10, 2026'", "<b>30.00</b>", "name='__save'");
    }

    @Test
    public void connectOpensReusesAndSwitchesBooks() throws Exception {
        WebApp.Browser b = new WebApp.Browser();
        String first = b.get("/connect.jsp?open=example&cell=B1");
        has(first, "book=example", "value='Alice'");
        // The same browser keeps its session, so opening the same book again must show the same
        // client rather than a new one.
        assertEquals(clientId(first), clientId(b.get("/connect.jsp?open=example&cell=B1")));
        // A new book starts empty, so B1 shows an empty value.
        has(b.get("/connect.jsp?new=fresh&cell=B1"), "book=fresh", "value=''");
        // A book made from the example template carries over its cells, so B1 shows Alice again.
        has(b.get("/connect.jsp?template=example&new=copy&cell=B1"), "book=copy", "value='Alice'");
    }

    @Test
    public void attributeErrorsShowTheirMessage() throws Exception {
        WebApp.Browser b = new WebApp.Browser();
        has(b.get("/connect.jsp?open=example"), "The cell attribute is required.");
        has(b.get("/connect.jsp?open=example&new=x&cell=B1"),
            "At most one of the newbookname and openbookname attributes may be given.");
        has(b.get("/connect.jsp?template=example&shared=true&cell=B1"), "The openbookname attribute must name a book");
        // An unknown sheet name comes out as index -1 in the error.
        has(b.get("/connect.jsp?open=example&cell=B1&sheet=Nope"), "Invalid sheet index -1");
        has(b.get("/connect.jsp?open=example&cell=B1&shared=maybe"), "The shared attribute must be true or false.");
        has(b.get("/controls.jsp?book=example&mode=batch&type=image"), "When type is image, the src attribute must be given.");
        has(b.get("/controls.jsp?book=example&mode=interactive&action=submit"),
            "In interactive mode the action attribute must be save.");
        has(b.get("/controls.jsp?book=example&mode=fast"), "Unknown mode &quot;fast&quot;");
        has(b.get("/controls.jsp?book=example&mode=interactive&action=save&poll=x"),
            "The appletpoll attribute must be a nonnegative integer.");
    }

    @Test
    public void batchControlsShowTheirCells() throws Exception {
        // Each control renders its field plus a hidden __name field holding its control type,
        // sheet and cell, such as hidden:0:R2C2 for qty; the checkbox's value adds a fourth part.
        has(new WebApp.Browser().get("/controls.jsp?book=example&mode=batch"), "[batch or palm]", "[not submitted]",
            "value='2.50' name='price'", "value='=B2*B3' name='total'", ">First order</textarea>",
            "name='qty' type='hidden' value='12'", "name='__qty' type='hidden' value='hidden:0:R2C2'",
            "checked", "name='__active' type='hidden' value='checkbox:0:R7C2:0'",
            "<option selected value='Green'>", "<option selected value='Alice'>A</option>",
            "calendar.js", "value='Dec 10, 2026'", "time.js", "time.html", "value='12:00 PM'",
            "src='jssupport/calendar.gif'", "type='submit'");
    }

    @Test
    public void palmModeUsesPickersAndIsoDates() throws Exception {
        WebApp.Browser b = new WebApp.Browser();
        String page = b.get("/controls.jsp?book=example&mode=palm");
        has(page, "[batch or palm]", "type='datepicker'", "type='timepicker'");
        // Palm mode uses datepicker fields instead, so the calendar script is not included.
        assertFalse(page.contains("calendar.js"));
        // A posted ISO date is written to R5C2 and shown back in the page's own date format.
        has(b.post("/controls.jsp?book=example&mode=palm", "__submitted", "true", "day", "2027-01-05",
            "__day", "date:0:R5C2"), "value='Jan 5, 2027'");
    }

    @Test
    public void interactiveControlsRegisterWithTheApplet() throws Exception {
        // Each control's Cell(row, col) matches the row and column in its updateSheet call, such
        // as price at row 3, column 2 of sheet 0.
        has(new WebApp.Browser().get("/controls.jsp?book=example&mode=interactive&action=save"), "[interactive]",
            "jssupport/jsheetlib.js", "code='com.drabevan.jsheet.taglib.applets.JSClientProxy'",
            "archive='JSheetTagLibraryClient.jar'", "value='jsclientproxy'", "name='poll'",
            "regList = new RegList(\"JSClientProxy\")",
            "regList.add(\"text\",\"price\",0,true,new Cell(3,2),false);", "updateSheet(this,0,3,2,null)",
            "regList.add(\"checkbox\",\"active\",0,true,new Cell(7,2),\"1\",\"0\");", "_saveBook(null)",
            "updateSheet(this,0,5,3,null)", "updateSheet(this,0,6,3,null)");
        // Naming the servlet yields a poll parameter of 10 even though no poll value is given.
        has(new WebApp.Browser().get("/controls.jsp?book=example&mode=interactive&action=save&servlet=jsclientproxy"),
            "<param name='poll' value='10'>");
    }

    @Test
    public void submittedFormWritesCellsAndSaves() throws Exception {
        // Works on a copy so saving leaves example.xls as the other tests expect; the copy fails
        // if saved.xls already exists, so the test relies on the fresh books folder.
        Files.copy(new File(WebApp.books, "example.xls").toPath(), new File(WebApp.books, "saved.xls").toPath());
        WebApp.Browser b = new WebApp.Browser();
        // Each posted value travels with its __name description; active is left out, as an
        // unchecked box would be.
        String page = b.post("/controls.jsp?book=saved&mode=batch", "__submitted", "true",
            "price", "3.5", "__price", "text:0:R3C2", "__active", "checkbox:0:R7C2:0",
            "day", "Jan 5, 2027", "__day", "date:0:R5C2", "hour", "9:05 PM", "__hour", "time:0:R6C2",
            "colour", "Blue", "__colour", "combobox:0:R8C2");
        has(page, "[submitted]", "value='3.50' name='price'", "<option selected value='Blue'>",
            "value='Jan 5, 2027'", "value='9:05 PM'");
        // The checkbox was not sent, so it is cleared and nothing shows as checked.
        assertFalse(page.contains("checked"));
        // the date as the page shows it, sent back unchanged, and saved
        b.post("/controls.jsp?book=saved&mode=batch", "__submitted", "true", "day", "Jan 5, 2027",
            "__day", "date:0:R5C2", "__save", "true");
        // The second post adds __save, so the book is written; POI then reads the file directly,
        // where row 2, cell 1 is R3C2 because its indexes start at 0.
        HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(new File(WebApp.books, "saved.xls"))).getSheetAt(0);
        assertEquals(3.5, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
        // R5C2 holds the saved date as a number, not as the posted text.
        assertEquals(46392, sheet.getRow(4).getCell(1).getNumericCellValue(), 0);
        // R7C2, the checkbox cell, holds its off value 0, taken from the last part of
        // checkbox:0:R7C2:0.
        assertEquals(0, sheet.getRow(6).getCell(1).getNumericCellValue(), 0);
        // A new browser has a new session, yet it still sees the saved price.
        has(new WebApp.Browser().get("/controls.jsp?book=saved&mode=batch"), "value='3.50' name='price'");
    }

    @Test
    public void tablesShowFormattedPlainAndEditableCells() throws Exception {
        String page = new WebApp.Browser().get("/table.jsp");
        has(page, "id='fmtR4C1'", "bgcolor='#c0c0c0'", "<b>Total</b>", "bgcolor='#ffff99'><b>30.00</b>",
            "<td id='plainR1C5'>10</td>", "name='plainR2C2' type='text' value='12'",
            "name='__plainR2C2' type='hidden' value='table:0:R2C2'",
            "bgcolor='#ffffff'>locked</td>", "value='open' style='width:64' name='lockR1C2'",
            "value='table:Locked:R1C2'");
        assertFalse(page.contains("id='fmtR5C1'"));
        // The locked cell R1C1 shows as text, not as an input.
        assertFalse(page.contains("name='lockR1C1'"));
    }

    @Test
    public void scriptAssignsCells() throws Exception {
        // A line without = reports its line number and text, and the other assignments still show
        // in the page.
        has(new WebApp.Browser().get("/script.jsp"), "Script line 1: no assignment: nonsense",
            "value='10.00' name='total'", "value='20' name='twice'");
    }

    @Test
    public void environmentCheckReadsTheServerInfo() {
        // The server info splits at the slash into name and version; with no slash there is no
        // name.
        EnvironmentCheck check = new EnvironmentCheck("jetty/9.4.57.v20241219");
        assertEquals("jetty", check.getServerName());
        assertEquals("9.4.57.v20241219", check.getServerVersion());
        assertFalse(check.hasWarning());
        assertEquals(null, new EnvironmentCheck("jetty").getServerName());
    }
}
