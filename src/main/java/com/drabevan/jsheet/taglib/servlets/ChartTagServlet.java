/*
 * Sends a chart image for the workbook client kept under the session attribute "jsclient". Request
 * parameters choose a sheet, a range, and either an existing chart by name or a template for a new
 * chart. The chart bytes are written as a GIF response. The call timeout is doubled for the
 * request and reset afterwards, and any failure leaves the response without a body.
 */
package com.drabevan.jsheet.taglib.servlets;

import com.drabevan.jwc.jsheet.JSClient;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.Range;
import com.drabevan.jwc.servlet.ServletUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet uses the <code>JSClientSession</code> object, which must be
 * stored in the session under the session attribute <code>jsclient</code>.
 */
public class ChartTagServlet extends HttpServlet {
    /**
     * The sheet is resolved before the range and the chart because both depend on it; without a
     * "jsclient" attribute the first client call fails and the general catch absorbs it.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        // Parameters
        short sheet = -1;
        String strParam;
        Range range = null;
        byte[] chartAsBytes;
        JSClientSession client;
        String defSheet = null;
        String defChartName = null;
        String defChartTemplate = null;
        int defHeight = 400;
        int defWidth =  400;

        // Session
        HttpSession session = req.getSession(false);

        // Request parameters
        String chartname = ServletUtil.getStringParameter(req, "chartname",
            defChartName);
        String charttemplate = ServletUtil.getStringParameter(req, "charttemplate",
            defChartTemplate);
        strParam = ServletUtil.getStringParameter(req, "sheet", defSheet);
        int height = ServletUtil.getIntParameter(req, "height", defHeight);
        int width = ServletUtil.getIntParameter(req, "width", defWidth);
        String strRange = ServletUtil.getStringParameter(req, "range", null);

        // Client from session
        client = session == null ? null : (JSClientSession) session.getAttribute("jsclient");
        // Now, ready to do server stuff.
        try {
            // Increase call timeout if request is to be long lived.
            JSClient.setCallTimeout(2 * JSClient.getCallTimeout());

            // A numeric sheet parameter is taken as an index and anything else as a sheet name;
            // with no parameter the active sheet is used.
            if (strParam != null) {
                try {
                    sheet = Short.parseShort(strParam);
                } catch (NumberFormatException nfe) {
                    String[] sheetNames = client.getSheetNames();

                    // Every name is compared, so with duplicate names the last match wins; if none
                    // matches, sheet stays -1.
                    for (short i = 0; i < sheetNames.length; i++) {
                        if (sheetNames[i].equals(strParam))
                            sheet = i;
                    }
                }
            } else {
                sheet = client.getActiveSheet();
            }

            if (strRange != null) {
                try {
                    // A string that Range cannot parse is retried as a named range, whose own
                    // sheet index is adopted only when no sheet was found, e.g. a sheet name that
                    // matched nothing.
                    range = new Range(strRange);
                    range.sheetIdx = sheet;
                } catch (Exception e) {
                    range = client.getNamedRange(strRange);

                    if (sheet == -1) {
                        sheet = range.sheetIdx;
                    }
                }
            }

            if (chartname != null) {
                chartAsBytes = client._getChartAsBytes(chartname,
                    1, sheet);
            } else {
                // _newChartAsBytes validates the range against the book's active sheet, so the
                // chosen sheet is made active first.
                client.setActiveSheet(sheet);

                chartAsBytes = client._newChartAsBytes(charttemplate, null,
                    range, width, height);
            }
            res.setContentType("image/gif");
            OutputStream os = res.getOutputStream();
            os.write(chartAsBytes);

        } catch (JSException client_ex) {
            // Chart could not be retrieved; nothing is written.
        } catch (Exception ex) {
            // Any other failure is silently ignored.
        } finally {
            // Runs whether or not the chart was sent, so the doubled timeout does not carry over
            // past this request.
            JSClient.resetCallTimeout();
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        doGet(req, res);
    }
}
