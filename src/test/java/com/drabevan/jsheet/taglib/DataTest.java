/*
 * Runs the database and chart pages in the embedded web app and checks their HTML and images. Each
 * test fetches a page through a WebApp.Browser and looks for fragments with PagesTest.has. The
 * chart tests then follow the page's image link and decode the returned GIF to check its size and
 * pixels.
 */
package com.drabevan.jsheet.taglib;

import static com.drabevan.jsheet.taglib.PagesTest.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database tags and the charts through real pages.
 */
public class DataTest {

    /**
     * Starts the shared server before any test; a call made after another class has started it
     * returns at once.
     */
    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Test
    public void queriesRunAndFetchRowsIntoCells() throws Exception {
        String page = new WebApp.Browser().get("/db.jsp");
        has(page, "<td id='rowsR1C6'>Pen</td><td id='rowsR1C7'>3</td>",
            "<td id='rowsR2C6'>Ink</td><td id='rowsR2C7'>7</td>", "<td id='rowsR3C6'>&nbsp;</td>",
            "<td id='rowsR5C6'>Apple</td><td id='rowsR5C7'>0.5</td>",
            "This tag must be nested within a database tag.", "Unknown query: nosuch.");
        // The Pear row must not be fetched into any cell.
        assertTrue(!page.contains("Pear"));
    }

    @Test
    public void chartAttributeRules() throws Exception {
        WebApp.Browser b = new WebApp.Browser();
        has(b.get("/chart.jsp"), "Either the chartname attribute or the charttemplate and range attributes must be given.");
        has(b.get("/chart.jsp?template=bar"), "The range attribute is required.");
        has(b.get("/chart.jsp?template=bar&range=E1:E4&height=90"), "The width attribute is required.");
        has(b.get("/chart.jsp?template=bar&range=E1:E4&height=90&width=-5"),
            "The width attribute must be a nonnegative integer.");
        has(b.get("/chart.jsp?chartname=Sales&range=E1:E4"),
            "The chartname attribute cannot be combined with the charttemplate or range attribute.");
    }

    private static BufferedImage chart(WebApp.Browser b, String query) throws Exception {
        String page = b.get("/chart.jsp?" + query);
        // The image link follows src=', so adding that marker's five characters gives the link's
        // first index, and the link ends at the next single quote.
        int src = page.indexOf("src='") + 5;
        byte[] gif = b.request("/" + page.substring(src, page.indexOf('\'', src)), null);
        // Every GIF begins with GIF8, and ISO-8859-1 turns each byte into one char, so the check
        // works on the raw bytes.
        assertEquals("GIF8", new String(gif, 0, 4, "ISO-8859-1"));
        return ImageIO.read(new ByteArrayInputStream(gif));
    }

    @Test
    public void chartServletDrawsTheRangeAsGif() throws Exception {
        WebApp.Browser b = new WebApp.Browser();
        BufferedImage image = chart(b, "template=bar&range=E1:E4&width=200&height=90");
        assertEquals(200, image.getWidth());
        assertEquals(90, image.getHeight());
        // the tallest bar (30, the fourth) reaches the top; the first (10) does not
        assertEquals(0xff0000ff, image.getRGB(180, 10));
        // x = 30 lies under the first bar, which is white near the top and blue near the bottom;
        // getRGB returns ARGB, so the leading ff is full alpha.
        assertEquals(0xffffffff, image.getRGB(30, 10));
        assertEquals(0xff0000ff, image.getRGB(30, 80));
        // A named range works in place of a cell range.
        assertEquals(160, chart(b, "template=bar&range=Sales&width=160&height=90").getWidth());
        assertEquals(400, chart(b, "chartname=Sales").getWidth());
    }
}
