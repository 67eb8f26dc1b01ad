/*
 * Runs the applet class in the test JVM against the web app, which is started once for the class.
 * The applet helper loads the interactive page, copies its session cookie into a JVM-wide
 * CookieManager so that the applet's own POSTs join the same HTTP session, and answers the
 * applet's parameters from the page's param tags. The tests check that cell values round-trip,
 * that events arrive from another client of a shared book, that exceptions come back, and that the
 * servlet filters methods and argument classes. CookieHandler.setDefault is global, so each helper
 * call replaces the handler that every earlier applet in the JVM uses.
 */
package com.drabevan.jsheet.taglib;

import static com.drabevan.jsheet.taglib.PagesTest.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabevan.jsheet.taglib.applets.JSClientProxy;
import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.SheetEvent;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.InvalidClassException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The applet's own code in the JVM against the proxy servlet, with a small
 * stand-in for the browser's applet host.
 */
public class AppletTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * Loads the interactive page and starts its applet as a browser would:
     * the parameters of its applet tag, the page's session cookie.
     */
    private static JSClientProxy applet(WebApp.Browser b) throws Exception {
        final String page = b.get("/live.jsp");
        final URL base = new URL(WebApp.url("/live.jsp"));
        CookieManager cookies = new CookieManager();
        // b.cookie is split at its first '=' only, so a value that itself holds '=' stays whole.
        HttpCookie cookie = new HttpCookie(b.cookie.substring(0, b.cookie.indexOf('=')),
            b.cookie.substring(b.cookie.indexOf('=') + 1));
        // Path "/" and version 0 give a plain cookie that matches the servlet URL under the page's
        // base.
        cookie.setPath("/");
        cookie.setVersion(0);
        cookies.getCookieStore().add(base.toURI(), cookie);
        CookieHandler.setDefault(cookies);
        JSClientProxy applet = new JSClientProxy();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return base;
            }

            public URL getCodeBase() {
                return base;
            }

            public String getParameter(String name) {
                // Both attribute orders of a single-quoted param tag match, and the name goes into
                // the pattern unescaped; for <param name='poll' value='5'> group 1 is null and
                // group 2 is 5.
                Matcher m = Pattern.compile("<param (?:value='([^']*)' name='" + name + "'|name='" + name
                    + "' value='([^']*)')").matcher(page);
                return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        // Only init runs, never start, so no poller thread exists and the tests fetch events
        // themselves; with no browser, findWindow gives null and page callbacks do nothing.
        applet.init();
        return applet;
    }

    @Test
    public void cellSetThroughTheAppletIsReadByTheNextPage() throws Exception {
        WebApp.Browser b = new WebApp.Browser();
        JSClientProxy applet = applet(b);
        applet.setCell(0, 1, 2, "Zoe");
        assertEquals("Zoe", applet.getCell(0, 1, 2, false));
        // A fresh load of the page in the same session must show R1C2 of sheet 0 in the field
        // named who.
        has(b.get("/live.jsp"), "value='Zoe' name='who'");
    }

    @Test
    public void changeByAnotherClientOfTheSharedBookArrives() throws Exception {
        JSClientProxy applet = applet(new WebApp.Browser());
        // Drains the events queued so far, so that only the other client's changes are counted
        // below.
        applet.getChangedCells();
        WebApp.Browser other = new WebApp.Browser();
        // The hidden "__t" field follows getDescriptionTag's "tagtype:sheet:cellId" form, so the
        // connect tag writes 20 into R2C2 of sheet 0.
        other.post("/connect.jsp?open=example&shared=true&cell=B2", "__submitted", "true",
            "t", "20", "__t", "text:0:R2C2");
        Vector changes = applet.getChangedCells();
        boolean quantity = false;
        boolean total = false;
        for (int i = 0; i < changes.size(); i++) {
            Cell cell = ((SheetEvent) changes.get(i)).getCell();
            quantity |= cell.row == 2 && cell.col == 2;
            // R4C2 must also arrive, because the edit of R2C2 changes its value too.
            total |= cell.row == 4 && cell.col == 2;
        }
        assertTrue(quantity && total);
        assertEquals("50.00", applet.getCell(0, 4, 2, false));
        // The previous fetch emptied the queue, so nothing is left.
        assertEquals(0, applet.getChangedCells().size());
    }

    @Test
    public void failingCallsComeBackAsTheirException() throws Exception {
        JSClientProxy applet = applet(new WebApp.Browser());
        try {
            // Row 0 and column 0 are not a valid cell, and throwIfFailed rethrows the servlet's
            // JSException with its own class.
            applet.invoke("_setCellEntry", new Object[] {new Cell(0, 0, (short) 0), "x"});
            fail();
        } catch (JSException e) {
            assertEquals("Invalid cell R0C0 on sheet 0", e.getMessage());
        }
        try {
            applet.invoke("noSuchMethod", new Object[0]);
            fail();
        } catch (NoSuchMethodException e) {
            // as the servlet sent it
        }
    }

    @Test
    public void onlyListedMethodsAndArgumentClassesPass() throws Exception {
        JSClientProxy applet = applet(new WebApp.Browser());
        try {
            // disconnect is not among the methods the servlet answers, so the servlet sends back a
            // NoSuchMethodException.
            applet.invoke("disconnect", new Object[0]);
            fail();
        } catch (NoSuchMethodException e) {
            // not a method that the applet may call
        }
        try {
            // The servlet refuses to read a Date argument and sends back InvalidClassException,
            // while a String passes.
            applet.invoke("echo", new Object[] {new java.util.Date()});
            fail();
        } catch (InvalidClassException e) {
            // not read at all
        }
        assertEquals("hi", applet.invoke("echo", new Object[] {"hi"}));
    }

    @Test
    public void sheetCallsTakeNumbersAndFailOnAMissingSheet() throws Exception {
        JSClientProxy applet = applet(new WebApp.Browser());
        // The servlet matches parameters by runtime class, so the sheet goes as a Short and the
        // two ints are autoboxed to Integer.
        Cell last = (Cell) applet.invoke("_getLastCell", new Object[] {Short.valueOf((short) 0), 1, 1});
        assertEquals(0, last.sheetIdx);
        for (int i = 0; i < 2; i++) {
            try {
                applet.invoke("_getLastCell", new Object[] {Short.valueOf((short) 5), 1, 1});
                fail();
            } catch (JSException e) {
                assertEquals("Invalid sheet index 5", e.getMessage());
            }
        }
        try {
            applet.invoke("_setActiveSheetUsingString", new Object[] {"Nope"});
            fail();
        } catch (JSException e) {
            assertEquals("No sheet with that name", e.getMessage());
        }
    }
}
