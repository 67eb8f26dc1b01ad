package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.Range;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Input;
import org.apache.ecs.html.Script;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * This <code>TableTag</code> class represents a table tag that
 * creates an HTML &lt;table&gt; tag as a cell list of a spreadsheet.
 */
public final class TableTag extends BaseTag
{
    /**
     * Provides a list of the HTML, Netscape and Microsoft
     * attributes supported by this tag that may be specified as input from
     * the HTML tag in a JSP file.
     */
    private static final String[] attributes =
    {"autorefresh", "editablecells", "formattedcells", "name", "range", "sheet",
     "updatesheet", "classname", "click", "align", "bgcolor",
     "border", "cellpadding", "cellspacing", "dir",
     "frame", "id", "lang", "ondblclick",
     "onkeydown", "onkeypress", "onkeyup",
     "onmousedown", "onmousemove", "onmouseout",
     "onmouseover", "onmouseup", "rules",
     "style", "summary", "title", "width"};

    /**
     * Provides a list of the HTML, Netscape and Microsoft
     * attributes supported by this tag that must be specified as input from
     * the HTML tag in a JSP file.
     */
    private static final String[] requiredAttributes =
    {};

    /**
     * Provides a list of the HTML, Netscape and Microsoft
     * attributes supported by this tag that are to be presented as output
     * to an HTTP client browser.
     */
    private static final String[] passthroughAttributes =
    {"align", "bgcolor", "border", "cellpadding",
     "cellspacing", "dir", "frame", "id",
     "lang", "ondblclick", "onkeydown", "onkeypress",
     "onkeyup", "onmousedown", "onmousemove",
     "onmouseout", "onmouseover", "onmouseup", "rules",
     "style", "summary", "title", "width"};

    /**
     * Holds the sheetIndex value of the spreadsheet.
     */
    private short sheetIndex = 0;

    /**
     * Holds the reference to the <code>Range</code> object.
     */
    private Range range = null;

    /**
     * Holds a list of <code>Range</code> objects
     * representing the editable cells of the spreadsheet.
     */
    private List editableCells = null;

    /**
     * Sets to <b>true</b> if the table is to be updated automatically.
     */
    private boolean autorefresh = false;

    /**
     * Set to <b>true</b> if changes made to the editable cells
     * are to be sent to the spreadsheet server.
     */
    private boolean updatesheet = false;

    /**
     * Determines whether the cells are displayed with formatting or not.
     */
    private boolean formattedCells = false;

    /**
     * Associates a session on the client application.
     */
    private JSClientSession jsClient = null;

    /**
     * Determines whether the HTML document is running in interactive mode
     * on the Web server.
     */
    private boolean interactiveMode = false;

    /**
     * Specifies the approximate width in pixels of one character in the editbox
     */
    private final static int PIXELS_PER_CHAR_IN_EDITBOX = 8;


    /**
     * Specifies the wasted pixels (approximately) in the editbox
     */
    private final static int WASTED_PIXELS_IN_EDITBOX = 9;

    /**
     * Initializes the default attribute values and the tag type.
     */
    public TableTag()
    {
        // The defaults are set through release() so a new tag and a recycled one start from the
        // same attribute values.
        setTagType("table");
        release();
    }

    /**
     * Re-initializes all the inherited attributes by calling the
     * <code>BaseTag.release()</code> method before reverting to its
     * default values.
     */
    public void release()
    {
        // The base attributes must be cleared first, because the defaults set below would
        // otherwise be wiped by the base release.
        super.release();
        setAttribute("autorefresh", "true");
        setAttribute("updatesheet", "true");
        setAttribute("formattedcells", "true");
        // Clearing the session means that, if a reused tag fails the nesting check, the finally
        // block in doStartTag does not restore a sheet through the session of an earlier use.
        jsClient = null;
    }

    /* Attribute accessors
       (attributes specific to this tag) */

    /**
     * Specifies the cells (cell list) to be made editable.
     * @param value The cell addresses separated by a comma.
     */
    public void setEditablecells(String value)
    {
        setAttribute("editablecells", value);
    }

    /**
     * Determines whether the cells are displayed with their formatting.
     * @param value <b>true</b> or <b>false</b>.
     */
    public void setFormattedcells(String value)
    {
        setAttribute("formattedcells", value);
    }

    /**
     * The background color for the table as a whole.
     * @param value The background color for the table.
     */
    public void setBgcolor(String value)
    {
        setAttribute("bgcolor", value);
    }

    /**
     * The space between the cell contents and the cell borders.
     * @param value The cell padding.
     */
    public void setCellpadding(String value)
    {
        setAttribute("cellpadding", value);
    }

    /**
     * The spacing between cells.
     * @param value The number of pixels.
     */
    public void setCellspacing(String value)
    {
        setAttribute("cellspacing", value);
    }

    /**
     * The maximum number of records per page.
     * @param value The number of records.
     */
    public void setDatapagesize(String value)
    {
        setAttribute("datapagesize", value);
    }

    /**
     * Specifies what sides of the table are to be displayed.
     * @param value Any one of void, above, below, hsides, vsides
     * (horizontal sides), lhs, rhs or box (all four sides).
     */
    public void setFrame(String value)
    {
        setAttribute("frame", value);
    }

    /**
     * Specifies what lines are to be drawn between cells of the table.
     * @param value Any one of none, groups, rows, cols or all.
     */
    public void setRules(String value)
    {
        setAttribute("rules", value);
    }

    /**
     * A description of the table.
     * @param value A small description.
     */
    public void setSummary(String value)
    {
        setAttribute("summary", value);
    }

    /**
     * This method generates the HTML from this class as the start tag is reached.
     * @return An <code>int</code> representing the result of processing the
     * start tag that indicates whether the body of the element is to be
     * evaluated or not.
     */
    public int doStartTag()
    {
        // Holds the page's active sheet at entry so the finally block can restore it; it stays 0
        // if that first lookup fails.
        short index = 0;
        JspWriter docBody = pageContext.getOut();
        try
        {
            // check for the nested tag
            if (!inConnectTag())
                throw new JSheetTagException("NOT_NESTED", "connect",
                                             pageContext.getRequest().getLocale());
            // obtain the JS client, JSClient object
            jsClient = (JSClientSession) getJSClient();
            // This must be read before setActiveSheet switches to the tag's sheet, or there would
            // be nothing to restore.
            try
            {
                // get the active sheet
                index = jsClient._getActiveSheet();
            }
            catch (JSException je)
            {
                throw new JSheetTagException(je);
            }
            // The name should be a valid JavaScript identifier
            if (getAttribute("name") == null)
            {
                setAttribute("name", getDefaultTagName());
            }
            else
            {
                checkForJavaScriptIdentifier("name");
            }
            // process input and passthrough JSP expressions as required
            processURLAttributes(attributes);
            /* The connect tag is the default value for the
             * active sheet. */
            if (getAttribute("sheet") == null)
                setAttribute("sheet", getConnectSheet());
            setActiveSheet(getAttribute("sheet"));
            try
            {
                // Reading the active sheet back after switching gives the index that every later
                // range and cell lookup uses.
                sheetIndex = jsClient._getActiveSheet();
            }
            catch (JSException je)
            {
                throw new JSheetTagException(je);
            }
            // set the default range as the whole sheet
            if (getAttribute("range") == null)
            {
                // The default range is the used area of the selected sheet, so it can only be
                // built after sheetIndex is known.
                setAttribute("range", getDefaultRange());
            }
            range = getRangeObject("range", sheetIndex);
            String editablecells = getAttribute("editablecells");
            // Editable cells become form inputs, so a non-empty list needs an enclosing form tag;
            // an empty string is allowed outside a form.
            if ((editablecells != null) && (!editablecells.equals("")) && (!inFormTag()))
                throw new JSheetTagException("NOT_NESTED", "form",
                                             pageContext.getRequest().getLocale());
            // obtain all the editable cells in the specified sheet
            if (editablecells != null)
                this.editableCells = getRanges("editablecells", sheetIndex);
            checkRequiredAttributes(requiredAttributes);
            interactiveMode = isInteractiveMode();
            // autorefresh and updatesheet only affect the generated script, so they are only
            // validated and read in interactive mode.
            if (interactiveMode)
            {
                this.checkForBoolean("autorefresh");
                this.checkForBoolean("updatesheet");
                this.autorefresh = getAttributeAsBoolean("autorefresh");
                this.updatesheet = getAttributeAsBoolean("updatesheet");
            }
            // formattedcells is validated in every mode, because it controls the layout in both.
            checkForBoolean("formattedcells");
            this.formattedCells = getAttributeAsBoolean("formattedcells");
            // print the tag body with required arguments
            docBody.println(getHTML());
        }
        catch (JSheetTagException je)
        {
            // Tag errors are written into the page instead of being thrown; a write failure while
            // reporting them is dropped.
            try
            {
                displayError(docBody, je);
            }
            catch (IOException ie)
            {
            }
        }
        catch (IOException ie)
        {
        }
        finally
        {
            // restore the invoking page's active sheet
            try
            {
                // jsClient is null when the connect nesting check failed, in which case no sheet
                // was switched.
                if (jsClient != null)
                    jsClient._setActiveSheet(index);
            }
            catch (JSException je)
            {
                try
                {
                    displayError(docBody, new JSheetTagException(je));
                }
                catch (IOException ie)
                {
                }
            }
        }
        // The tag never evaluates its body; all output comes from getHTML.
        return SKIP_BODY;
    }

    /**
     * Obtains the range equivalent to the entire active sheet.
     * @return A range string similar to R1C1..RxCy where R1C1 represents
     * the starting cell of the range.. x is the last row number and
     * y is the last column number of the used range (sheet).
     * @exception JSheetTagException If the last cell cannot be obtained.
     */
    String getDefaultRange()
            throws JSheetTagException
    {
        // The last cell is read from the tag's sheet, so that sheet is made active again before
        // the lookup. If the last cell is at row 20, column 5, the result is "R1C1..R20C5".
        setActiveSheet(getAttribute("sheet"));
        Cell c = null;
        try
        {
            // the range for the entire active sheet
            c = jsClient._getLastCell(sheetIndex, 6, 0);
        }
        catch (JSException je)
        {
            throw new JSheetTagException(je);
        }
        return "R1C1..R" + c.row +
               "C" + c.col;
    }

    /**
     * Implements the HTML for this instance of <code>TableTag</code>.
     * @return The HTML content as a string.
     * @exception JSheetTagException If the spreadsheet data cannot be
     * obtained.
     */
    private String getHTML()
            throws JSheetTagException
    {
        int x = 0, y = 0;

        // row height and column width
        int[] rh = null, cw = null;

        //total cell width in the whole table
        int totalcellwidth = 0;

        // JS background color
        Color background = null;
        String backgroundstring = "";

        // The HTML element to render the page's table
        Table table = new Table();
        TR tr = new TR(true);
        TD td = new TD(true);
        try
        {
            // row and column extent
            int rowExtent = range.bottom - range.top + 1;
            int colExtent = range.right - range.left + 1;
            // set the table ID
            table.setID(getAttribute("name"));
            table.setCols(colExtent);
            String click = getAttribute("click");
            if (click != null)
                table.setOnClick(click);
            String classname = getAttribute("classname");
            if (classname != null)
                table.setClass(classname);
            // add pass through attributes
            addPassthroughAttributes(table, passthroughAttributes);
            // These arrays are only filled when formattedCells is true, and only read in that
            // case.
            rh = new int[rowExtent]; // array of row height
            cw = new int[colExtent]; // array of column width
            // obtain this sheet
            jsClient._getCSheetView(sheetIndex);
            jsClient._getCSheet(sheetIndex);
            background = jsClient._getBGColor();
            int i, j; // loop index (row and col number to be displayed)
            if (formattedCells) // formatted cells
            {
                // x is the zero-based array index, while i walks the sheet's row numbers.
                for (x = 0, i = range.top; i < range.top + rowExtent; x++, i++)
                {
                    rh[x] = jsClient._getRowHeight(i);
                }
                for (x = 0, j = range.left; j < range.left + colExtent; x++, j++)
                {
                    cw[x] = jsClient._getColWidth(j);
                    totalcellwidth += cw[x];
                }
                // adjusting the column width based on the width attribute
                String width_s = getAttribute("width");
                if ((width_s != null) && (!width_s.equals("")))
                {
                    try
                    {
                        int width = Integer.parseInt(width_s);
                        if (width >= 0)
                        {
                            // Columns are scaled in proportion to fit the requested width. With
                            // width 300 and a total of 200, the factor is 1.5 and an 80-pixel
                            // column becomes 120. A width of 0 collapses every column to 0.
                            float percent = width / (float)totalcellwidth;
                            for (x = 0; x < colExtent; x++)
                            {
                                cw[x] = (int) (percent * cw[x]);
                            }
                        }
                    }
                    catch (NumberFormatException ne)
                    {
                        // dont change the width attribute
                    }
                }
            }
            for (x = 0, i = range.top; i < range.top + rowExtent; x++, i++)
            {
                // A fresh row element is made for each sheet row, replacing the one created at the
                // start.
                tr = new TR(); // a table row
                for (y = 0, j = range.left; j < range.left + colExtent; y++, j++)
                {
                    Cell c = new Cell(i, j, sheetIndex);
                    if (formattedCells) // formatted cells
                    {
                        Color cellBackground = jsClient._getCellStyle(c).getBGColor();
                        if (cellBackground == null)
                            cellBackground = background;
                        backgroundstring =
                                jsClient.colorToHTMLColor(cellBackground);
                    }
                    // A cell at row 3, column 2 gets the id "R3C2". In a table named "t1" that
                    // becomes "t1R3C2", which is also the input name sent back with the form.
                    String id = "R" + i + "C" + j;
                    String fullid = getAttribute("name") + id;
                    td = new TD();
                    // editable only if the cell is listed and writable
                    if (inEditableCells(c) &&
                        (jsClient._getMyPermissionOnCell(c) & 2) != 0)
                    {
                        // The entry is escaped because it is placed in the input's value
                        // attribute.
                        String s = escapeHTML(jsClient._getCellEntry(c));
                        Input inp = (new Input()).setType("text")
                                .setName(fullid).setValue(s);
                        if (formattedCells)
                        {
                            td.setBgColor(backgroundstring)
                                    .setWidth(cw[y])
                                    .setHeight(rh[x]);
                            // This is the character size that fits the column. An 89-pixel column
                            // gives (89 - 9) / 8 = 10 characters. Columns narrower than 9 pixels
                            // give a negative value, which is clamped to 0.
                            int minus =  (int)
                                       ((cw[y] - WASTED_PIXELS_IN_EDITBOX) /
                                        (float) PIXELS_PER_CHAR_IN_EDITBOX);
                            if (minus < 0)
                                minus = 0;
                            inp.setStyle("width:" + cw[y]);
                            inp.setSize(minus);
                        }
                        td.addElement(inp);
                        if (interactiveMode)
                        {
                            // The last argument is the literal null, because table cells carry no
                            // user change handler.
                            if (updatesheet)
                                inp.setOnChange("updateSheet(this," +
                                                sheetIndex + ","
                                                + c.row + "," + c.col
                                                + ",null" + ");");
                            Script script = new Script();
                            String cell = "new Cell(" +
                                    c.row + "," + c.col + ")";
                            // The autorefresh attribute text goes into the script as written; in
                            // interactive mode checkForBoolean has already limited it to a boolean
                            // value.
                            script.addElement("regList.add(" +
                                    addQuotes("text") + "," +
                                    addQuotes(fullid) + "," +
                                    sheetIndex + "," +
                                    getAttribute("autorefresh") +
                                    "," + cell + "," + "false" + ");");
                            td.addElement(script);
                        }
                        else
                            td.addElement(getDescriptionTag(fullid,
                                                            getAttribute("sheet"),
                                                            id));
                    }
                    else
                    {
                        td.setID(fullid);
                        String display = "";
                        if (formattedCells)
                        {
                            // The formatted HTML is added as is, while the plain display is
                            // escaped below.
                            display = jsClient._getCellHTML(c, 0);
                            td.setBgColor(backgroundstring);
                            td.setWidth(cw[y]);
                            td.setHeight(rh[x]);
                        }
                        else
                        {
                            display = jsClient._getCellDisplay(c);
                            // An empty cell gets a non-breaking space so the cell still renders
                            // with its size.
                            if ((display == null) || (display.equals("")))
                                display = "&nbsp;";
                            else
                                display = escapeHTML(display);
                        }
                        td.addElement(display);
                    }
                    tr.addElement(td);
                }
                table.addElement(tr);
            }
        }
        catch (JSException je)
        {
            throw new JSheetTagException(je);
        }
        return table.toString();
    }

    /**
     * Obtains a boolean value that indicates whether the given cell
     * (address) is in an editable cell or not.
     * @param c The <code>Cell</code> object to be checked.
     * @return <b>true</b> or <b>false</b>.
     */
    private boolean inEditableCells(Cell c)
    {
        // A null list means the editablecells attribute was absent, so no cell is editable.
        if (editableCells == null)
            return false;
        for (int i = 0; i < editableCells.size(); i++)
        {
            if (((Range) editableCells.get(i)).contains(c))
                return true;
        }
        return false;
    }

    /**
     * Encodes the HTML special characters of a plain text value.
     * @param s The text to be encoded.
     * @return The encoded text.
     */
    private static String escapeHTML(String s)
    {
        // Null passes through unchanged. Otherwise all five characters are encoded, so the result
        // works in element text and in single- or double-quoted attributes. For example, "a<b"
        // becomes "a&lt;b".
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
