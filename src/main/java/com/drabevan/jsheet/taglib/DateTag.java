package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.JSValue;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.Script;

/**
 * A text field for input of calendar dates.
 */
public final class DateTag extends BaseTag {

    /** All tag attributes that can only contain URL-Expressions */
    private final static String attributes[] = {
        "autorefresh", "cell", "name", "sheet",
        "showcellentry", "updatesheet",

        "change", "classname", "click",

        "disabled", "readonly",

        // HTML4 textfield attributes

        "accept", "accesskey", "align", "alt", "dir", "id", "lang",
        "maxlength", "onblur", "ondblclick", "onfocus", "onkeydown",
        "onkeypress", "onkeyup", "onmousedown", "onmousemove", "onmouseout",
        "onmouseover", "onmouseup", "onselect", "size", "style", "tabindex",
        "title"
    };

    /** Required tag attributes */
    private final static String[] requiredAttributes =
        new String[] { "cell" };

    /** All attributes that are passed-through to the rendered tag */
    private final static String[] passthroughAttributes =
        new String[] {
        "accept", "accesskey", "align", "alt", "dir", "id", "lang",
        "maxlength", "onblur", "ondblclick", "onfocus", "onkeydown",
        "onkeypress", "onkeyup", "onmousedown", "onmousemove", "onmouseout",
        "onmouseover", "onmouseup", "onselect", "size", "style", "tabindex",
        "title"
    };

    /**
     * Cell for text
     */
    private Cell cell;

    /** JSClientSession member variable for quick access to session */
    private JSClientSession jsClient = null;

    // ------------------------------------------------------------- Constructor

    /**
     * Constructs a date tag
     */
    public DateTag() {
        super();
        
        this.setTagType("date");
        // release() runs in the constructor so a new tag starts with the same defaults as one that
        // has been released and reused.
        release();
    }
    
    // -------------------------------------------------------- Public Methods

    /**
     * Release all allocated resources.
     */
    public void release() {
        // The defaults are set after the base release, so every release leaves autorefresh and
        // updatesheet on and showcellentry off.
        super.release();

        this.setAttribute("autorefresh", "true");
        this.setAttribute("updatesheet", "true");
        this.setAttribute("showcellentry", "false");
        
        // jsClient is set again from getJSClient() on every render in getHTML.
        jsClient = null;
    }

    /**
     * Process the start tag.
     */
    public int doStartTag() {
        JspWriter out          = pageContext.getOut();
        
        try {
            
            // The field must sit inside a form because the calendar script refers to it as
            // document.<form name>.<field name>.
            if (!inFormTag()) {
                throw new JSheetTagException("NOT_NESTED", "form",
                    pageContext.getRequest().getLocale());
            }

            // The name attribute is optional. If it is not
            // provided assign it a default value.
            if(this.getAttribute("name") == null) {
                this.setAttribute("name", getDefaultTagName());
            } else {
                // A name given by the page is checked as a JavaScript identifier because it is
                // written unquoted into generated script, both in the field path and in
                // regList.add.
                checkForJavaScriptIdentifier("name");
            }

            processURLAttributes(attributes);

            // If the sheet attribute is not set assign it a default value.
            if(this.getAttribute("sheet") == null) {
                // This must happen before getCellObject, which resolves the cell against the
                // "sheet" attribute.
                this.setAttribute("sheet", getConnectSheet());
            }

            checkRequiredAttributes(requiredAttributes);

            cell = getCellObject("cell", "sheet");

            // autorefresh and updatesheet are only read in interactive mode, so they are only
            // checked there.
            if (isInteractiveMode()) {
                // Check for boolean values in autorefresh and updatesheet
                checkForBoolean("autorefresh");
                checkForBoolean("updatesheet");
            }

            // showcellentry is read in every mode and is written unquoted into the regList.add
            // call, so it is always checked.
            checkForBoolean("showcellentry");
            
            out.println(getHTML());
            
        } catch (JSheetTagException e) {
            try { 
                // Tag errors are written into the page rather than thrown. A failing writer is
                // ignored.
                displayError(out, e);
            } catch (IOException i) {
                // ignore
            }
        } catch (IOException e) {
            // ignore
        }
        // The body is never evaluated, even after an error.
        return SKIP_BODY;
    }
 
    // -------------------------------------------------------- Private Methods

    /**
     * Render HTML
     *
     * @return The html text that the tag generates
     */
    private String getHTML() throws JSheetTagException {

        boolean disabled = this.getAttributeAsBoolean("disabled");
        boolean showCellEntry = this.getAttributeAsBoolean("showcellentry");
        boolean readOnly = this.getAttributeAsBoolean("readonly");

        jsClient = (JSClientSession) this.getJSClient();

        Input input = new Input();

        input.setName(this.getAttribute("name"));
        input.setDisabled(disabled);
        input.setReadOnly(readOnly);
        
        // Add all passthrough attributes
        this.addPassthroughAttributes(input, passthroughAttributes);
        
        try {
            
            // Set active sheet for this user input
            this.setActiveSheet(this.getAttribute("sheet"));
            
            // Set value of cell in textfield
            if (showCellEntry) {
                
                // The raw cell entry is shown as is, without date formatting.
                input.setValue(jsClient._getCellEntry(cell));
                
            } else {
                
                JSValue jsv = jsClient._getCellValue(cell);

                double dateVal;
                
                try {
                    dateVal = jsv.get_dateTime();
                } catch (JSException jse) {
                    // A cell that holds no date-time is read as a plain number instead.
                    dateVal = jsv.get_numVal();
                }

                // The date text depends on the requesting browser's locale.
                DateFormat dateFormat = DateFormat.getDateInstance(
                    DateFormat.MEDIUM, pageContext.getRequest().getLocale());
                    
                TimeZone tz = TimeZone.getDefault();

                // The raw offset of the server's default zone is subtracted. At UTC+1 that is
                // 3,600,000 ms. getRawOffset ignores daylight saving.
                Date d = 
                    new Date( 
                        jsClient.wzdate2jdate( dateVal ) - tz.getRawOffset() );
                 
                input.setValue( dateFormat.format(d) );
            }

            String resultingTag;

            if (isPalmMode()) {
                
                // Palm devices provide their own date picker
                input.setType("datepicker");

                resultingTag = input.toString();
                
            } else {
                
                input.setType("text");
				
		    // Add handlers
		    String onClick = this.getAttribute("click");
		    String onChange = this.getAttribute("change");

		    if (isInteractiveMode()) {
		        if (this.getAttributeAsBoolean("updatesheet")) {
			    // The sheet index, row and column are passed to updateSheet. Without a change
			    // attribute the last argument becomes the literal null.
			    input.setOnChange("updateSheet(this," +
				jsClient._getSheetIndex(this.getAttribute("sheet")) + "," +
				cell.row + "," +
				cell.col + "," +
				onChange + ")");
		        } else {
			    if (onChange != null) {
			        input.setOnChange( onChange );
			    }
		        }
		        if (onClick != null) {
			    input.setOnClick(onClick);
		        }
		    } else {
		    if (onClick != null) {
			    input.setOnClick(onClick);
		        }
                        if (onChange != null) {
			    input.setOnChange(onChange);
		        }
		    }
		
		    // Add class attr if it exists
		
		    String className = this.getAttribute("classname");

		    if (className != null) {
			    input.setClass(className);
		    }

		// A raw cell entry is not a formatted date, so no calendar picker is offered.
		if (showCellEntry) {
		    
		    resultingTag = input.toString();
		    
		} else {

		    // Add Javascripts needed to display a date picker

		    String jsSupportPath = getJSSupportPath();

		    // Add the necessary JavaScript file to the HTML!

		    Script script = new Script();
		    script.setLanguage("JavaScript");
		    script.setSrc( jsSupportPath + "calendar.js" );

		    String dateFieldName = 
			"document." +
			this.getFormTag().getAttribute("name") +
			"." +
			this.getAttribute("name");
		
		    // The link HTML element displays a calendar icon which
		    // needs an href attribute, but not very much of a real one ;-)

		    A calendarLink = new A();
		    calendarLink.setHref("javascript:doNothing()");
		    calendarLink.setOnClick(
			"showCalendar(" + dateFieldName + ");" );

		    // Add icon for date picker
		    IMG calendarIcon = new IMG();
		    calendarIcon.setSrc( jsSupportPath + "calendar.gif" );   
		    calendarIcon.setBorder(0);
		    calendarLink.addElement( calendarIcon );
		
                   Script jsInitDateField = new Script();
                   jsInitDateField.setLanguage("JavaScript");
                   jsInitDateField.addElement(
                        "initDateField(" + dateFieldName + ");");              

                   // The order matters. calendar.js must load before initDateField runs, and the
                   // input must already exist when the inline script looks it up by its document
                   // path.
                   resultingTag =
                        script.toString() +
			input.toString() + 
			calendarLink.toString() +
                        jsInitDateField.toString();
                   }
            }

            if (isInteractiveMode()) {
                return resultingTag + getJavaScript();
            } else {
                
                // The cell address takes the form R<row>C<col>, for example R3C2.
                String cellAddr =
                    "R" + cell.row + "C" + cell.col;

                GenericElement descriptor =
                    getDescriptionTag(this.getAttribute("name"),
                    this.getAttribute("sheet"), cellAddr);
                
                return resultingTag + descriptor.toString();
            }

        } catch (JSException jse) {
         
            throw new JSheetTagException(jse);
        }
    }

    /**
     * Construct the JavaScript code for the interaction of the
     * object that is produced by the tag
     *
     * @return The javascript code
     * @throws JSheetTagException on errors from the JSheet Server
     */
    private String getJavaScript() throws JSheetTagException {

        try {
            
            Script script = new Script();

            String cellObj =
                "new Cell(" +
                cell.row +
                "," +
                cell.col +
                ")";
         
            // autorefresh and showcellentry go in unquoted as JavaScript literals. doStartTag has
            // already checked showcellentry in every mode and autorefresh in interactive mode.
            script.addElement(
                "regList.add(" +
                addQuotes("date") + "," +
                addQuotes( this.getAttribute("name") ) + "," +
                jsClient._getSheetIndex(this.getAttribute("sheet")) + "," +
                this.getAttribute("autorefresh") + "," +
                cellObj + "," +
                this.getAttribute("showcellentry") +
                ");");
                
            return script.toString();

        } catch (JSException jse) {
            
            throw new JSheetTagException(jse);
        }
    }
}
