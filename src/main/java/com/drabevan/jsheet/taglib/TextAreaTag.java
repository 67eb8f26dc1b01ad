package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.Script;
import org.apache.ecs.html.TextArea;

/**
 * This <code>TextAreaTag</code> class represents a text area tag that
 * creates an HTML &lt;textarea&gt; tag.
 */
public final class TextAreaTag extends BaseTag
{
    /**
     * Provides a list of the HTML, Netscape and Microsoft
     * attributes supported by this tag that may be specified as input from
     * the HTML tag in a JSP file.
     */
    private static final String[] attributes =
    {"autorefresh", "cell", "name", "sheet", "showcellentry", "updatesheet",
     "change", "classname", "click", "disabled", "readonly",

     "accesskey", "cols", "dir", "id", "lang",
     "onblur", "ondblclick", "onfocus",
     "onkeydown", "onkeypress", "onkeyup",
     "onmousedown", "onmousemove", "onmouseout",
     "onmouseover", "onmouseup", "onselect",
     "rows", "style", "tabindex", "title"};

    /**
     * Provides a list of the HTML, Netscape and Microsoft
     * attributes supported by this tag that must be specified as input from
     * the HTML tag in a JSP file.
     */
    private static final String[] requiredAttributes =
    {"cell"};

    /**
     * Provides a list of the HTML, Netscape and Microsoft
     * attributes supported by this tag that are to be presented as output
     * to an HTTP client browser.
     */
    private static final String[] passthroughAttributes =
    {"accesskey", "cols", "dir", "id",
     "lang", "onblur", "ondblclick", "onfocus",
     "onkeydown", "onkeypress", "onkeyup",
     "onmousedown", "onmousemove", "onmouseout",
     "onmouseover", "onmouseup", "onselect", "rows",
     "style", "tabindex", "title", "wrap"};

    /**
     * The reference to the <code>Cell</code> object.
     */
    private Cell cell;

    /**
     * Associates a session on the client application.
     */
    private JSClientSession jsClient = null;

    /**
     * Initializes the default attribute values and the tag type.
     */
    public TextAreaTag()
    {
        // The defaults are set through release() so a new tag and a recycled one start from the
        // same attribute values.
        setTagType("textarea");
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
        setAttribute("showcellentry", "false");
        jsClient = null;
    }

    /* Attribute accessors
       (attributes specific to this tag) */

    /**
     * Specifies the width of the editing control in character units.
     *
     * @param value The width of the editing control.
     */
    public void setCols(String value)
    {
        setAttribute("cols", value);
    }

    /**
     * Specifies the number of visible lines in the editing control.
     *
     * @param value The height of the editing control.
     */
    public void setRows(String value)
    {
        setAttribute("rows", value);
    }


    /**
     * Specifies how text is to wrap within the control.
     *
     * @param value Any one of 'off', 'soft' or 'hard'.
     */
    public void setWrap(String value)
    {
        setAttribute("wrap", value);
    }

    /**
     * This method generates the HTML from this class as the start tag is reached.
     * @return An <code>int</code> representing the result of processing the
     * start tag that indicates whether the body of the element is to be
     * evaluated or not.
     */
    public int doStartTag()
    {
        JspWriter docBody = pageContext.getOut();
        try
        {
            // A textarea only makes sense inside a form. This tag checks no connect nesting, and
            // it does not restore the active sheet afterwards.
            if (!inFormTag())
                throw new JSheetTagException("NOT_NESTED", "form",
                                             pageContext.getRequest().getLocale());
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
            // The sheet is defaulted before this point so that the required cell resolves against
            // it.
            checkRequiredAttributes(requiredAttributes);
            cell = getCellObject("cell", "sheet");
            // showcellentry is validated in every mode because it selects the content in both. The
            // other two are only read in interactive mode.
            checkForBoolean("showcellentry");
            if (isInteractiveMode())
            {
                checkForBoolean("autorefresh");
                checkForBoolean("updatesheet");
            }
            // print the tag body with required arguments
            docBody.println(getHTML());
        }
        catch (JSheetTagException je)
        {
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
        return SKIP_BODY;
    }

    /**
     * <code>getHTML</code> implements the HTML for this instance of
     * <code>TextAreaTag</code>.
     * @return The HTML content as a string.
     * @exception JSheetTagException If the spreadsheet data cannot be
     * obtained.
     */
    private String getHTML() throws JSheetTagException
    {
        String display = "";

        // get the JS client, JSClient
        jsClient = (JSClientSession) getJSClient();
        TextArea textarea = new TextArea();
        textarea.setName(getAttribute("name"));
        // add the cell entry if the attribute showcellentry is true,
        // otherwise the cell display
        try
        {
            // set the active sheet of the cell
            setActiveSheet(getAttribute("sheet"));
            // The text is escaped because it becomes the textarea body.
            if (getAttributeAsBoolean("showcellentry"))
                textarea.addElement(escapeHTML(jsClient._getCellEntry(cell)));
            else
                textarea.addElement(escapeHTML(jsClient._getCellDisplay(cell)));
            String click = getAttribute("click");
            String change = getAttribute("change");
            if (isInteractiveMode())
            {
                // The user's change handler text is passed as the fifth argument. For sheet 0,
                // cell R3C2 and change "check()", the result is "updateSheet(this,0,3,2,check())".
                // Without a change handler, the word null is written.
                if (getAttributeAsBoolean("updatesheet"))
                {
                    textarea.setOnChange("updateSheet(this," +
                                         jsClient._getSheetIndex(getAttribute("sheet"))
                                         + "," + cell.row + "," + cell.col + "," +
                                         change + ")");
                }
                else
                    if (change != null)
                        textarea.setOnChange(change);
                if (click != null)
                    textarea.setOnClick(click);
            }
            else if (!isPalmMode())
            {
                if (click != null)
                    textarea.setOnClick(click);
                if (change != null)
                    textarea.setOnChange(change);
                String classname = getAttribute("classname");
                if (classname != null)
                    textarea.setClass(classname);
            }
            textarea.setDisabled(getAttributeAsBoolean("disabled"));
            textarea.setReadOnly(getAttributeAsBoolean("readonly"));
            addPassthroughAttributes(textarea, passthroughAttributes);
            // Interactive pages register the control for refresh. Other pages get a description
            // tag that ties the name to its sheet and cell instead.
            if (isInteractiveMode())
            {
                display = textarea.toString() + getJavaScript();
            }
            else
            {
                String cellId = "R" + cell.row + "C" + cell.col;
                GenericElement descriptionTag = getDescriptionTag(getAttribute("name"),
                                                     getAttribute("sheet"), cellId);
                display = textarea.toString() + descriptionTag.toString();
            }
        }
        catch (JSException je)
        {
            throw new JSheetTagException(je);
        }
        return display;
    }

    /**
     * Obtains the script necessary for refreshing the cell.
     *
     * The cell's information is registered with <code>regList</code>.
     *
     * @return The script tag.
     *
     * @exception JSheetTagException If the sheet index cannot be obtained.
     */
    private String getJavaScript() throws JSheetTagException
    {
        String scriptString = "";
        try
        {
            Script script = new Script();
            String cell = "new Cell(" +
                          this.cell.row + "," + this.cell.col + ")";
            // autorefresh and showcellentry are emitted as written. doStartTag has already checked
            // them as booleans for this mode.
            script.addElement("regList.add(" +
                              addQuotes("textarea") + "," +
                              addQuotes(getAttribute("name")) + "," +
                              jsClient._getSheetIndex(getAttribute("sheet")) + "," +
                              getAttribute("autorefresh") + "," + cell + "," +
                              getAttribute("showcellentry") + ");");
            scriptString = script.toString();
        }
        catch (JSException je)
        {
            throw new JSheetTagException(je);
        }
        return scriptString;
    }

    /**
     * Encodes the HTML special characters of a plain text value.
     * @param s The text to be encoded.
     * @return The encoded text.
     */
    private static String escapeHTML(String s)
    {
        // Null passes through unchanged. Otherwise all five characters are encoded, so the result
        // works in element text and in single- or double-quoted attributes.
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
