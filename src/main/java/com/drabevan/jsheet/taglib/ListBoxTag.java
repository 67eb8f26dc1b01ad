package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.JSValue;
import com.drabevan.jwc.jsheet.Range;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.Option;
import org.apache.ecs.html.Script;
import org.apache.ecs.html.Select;

/**
 * <code>ListBoxTag</code> creates a list box control of a form which is bound
 * to a cell of a Spreadsheet.
 *
 * <p>This tag must be nested within a FormTag.</p>
 **/
public class ListBoxTag extends BaseTag {

   private final static String[] attributes = {
      "autorefresh",  // true/false value, default=true
      "cell",         // cell in format AB123
      "labellist",    // list of labels
      "labelrange",   // range reference of labels (e.g. B1:B5)
      "labelsheet",   // name of sheet used for label range
      "name",         // name used to identify control
      "sheet",        // name of sheet used for listbox
      "size",         // number of grid lines visible
      "updatesheet",  // true/false value, default=true
      "valuelist",    // list of list box values
      "valuerange",   // range reference of list box values (e.g. B1:B5)
      "valuesheet",   // name of sheet used for value range

      // Pass-through attributes
      "change",       // change event
      "classname",    // class used for control
      "click",        // click event
      "disabled",     // (true|false)
      "dir",          // (rtl|ltr)
      "id",           //
      "lang",         // ISO Language Code
      "onblur",       // interactive only
      "ondblclick",   // double-click event
      "onfocus",      // interactive only
      "onkeydown",    // key pressed event (interactive & palm)
      "onkeypress",   // key pressed event (interactive & palm)
      "onkeyup",      // key pressed event (interactive & palm)
      "onmousedown",  // interactive & palm
      "onmousemove",  // interactive & palm
      "onmouseout",   // interactive & palm
      "onmouseover",  // interactive & palm
      "onmouseup",    // interactive & palm
      "size",         // number of grid lines visible
      "style",        // CSS style
      "tabindex",     // number
      "title"         // string
   };

   private final static String[] requiredAttributes = {
      "cell"
   };

   private final static String[] passthroughAttributes = {
      "dir",
      "id",
      "lang",
      "onblur",
      "ondblclick",
      "onfocus",
      "onkeydown",
      "onkeypress",
      "onkeyup",
      "onmousedown",
      "onmousemove",
      "onmouseout",
      "onmouseover",
      "onmouseup",
      "size",
      "style",
      "tabindex",
      "title"
   };

   private Cell cell;                  // [row, col] value
   private Range valueRange;           // range object
   private Range labelRange;           // range object
   private JSClientSession jsClient = null;

   /**
    * Constructor
    **/
   public ListBoxTag() {
      super();
      setTagType("listbox");
      release();
   }

   /**
    * Release all resources of the tag so that they can be reused
    * @see javax.servlet.jsp.tagext.Tag#release
    **/
   public void release() {
      super.release();
      // A released or new instance shows 4 rows and has autorefresh and updatesheet enabled.
      // "disabled" gets no default here.
      setAttribute("size", "4");
      setAttribute("autorefresh", "true");
      setAttribute("updatesheet", "true");
      jsClient = null;
   }

   /**
    * Generate the HTML for the tag
    * @see javax.servlet.jsp.tagext.Tag#doStartTag
    **/
   public int doStartTag() {
      JspWriter out = pageContext.getOut();

      try {
         if (inFormTag()) {
            // If tag not specified a "name" attribute, assign one from the
            // global counter. Otherwise, check name is a valid identifier
            if (getAttribute("name") == null)
               setAttribute("name", getDefaultTagName());
            else
               checkForJavaScriptIdentifier("name");
            processURLAttributes(attributes);

            // Resolve the sheet attribute. If not specified, use the same
            // sheet as was used for the "connect"
            if (getAttribute("sheet") == null)
               setAttribute("sheet", getConnectSheet());

            // Process the attributes
            checkRequiredAttributes(requiredAttributes);

            cell = getCellObject("cell", "sheet");

            if (isInteractiveMode()) {
               checkForBoolean("autorefresh");
               // Both flags are only checked in interactive mode, because only that mode turns
               // them into script.
               checkForBoolean("updatesheet");
            }

            // Validate the "size" attribute
            try {
               // "size" must parse as an int of at least 2. For example, "1", "0" and "abc" are
               // all reported as INVALID_SIZE.
               String hs = getAttribute("size");
               int s = Integer.parseInt(hs);
               if (s < 2)
                  throw new NumberFormatException();
            } catch (NumberFormatException ne) {
               throw new JSheetTagException("INVALID_SIZE", "size", pageContext.getRequest().getLocale());
            }

            // Check if user specified either a List or a Range
            checkRangeList("valuerange", "valuelist");
            valueRange = getRangeObject("valuerange", "valuesheet");

            checkRangeList("labelrange", "labellist");
            labelRange = getRangeObject("labelrange", "labelsheet");

            out.println(getHTML());
         } else
            throw new JSheetTagException("NOT_NESTED", "form", pageContext.getRequest().getLocale());
      } catch (JSheetTagException te) {
         try {displayError(out, te);}catch (IOException ie) {}
      } catch (IOException ie) {
      }
      return SKIP_BODY;
   }

   /**
    * Generate the HTML for the tag body
    * @return Returns the HTML for the tag body
    * @throws JSheetTagException Thrown if an invalid attribute has been specified
    **/
   private String getHTML() throws JSheetTagException {
      try {
         JSValue jsValue;
         // jsClient is stored here for getJavaScript, which runs after this method in interactive
         // mode.
         jsClient = (JSClientSession)getJSClient();
         setActiveSheet(getAttribute("sheet"));
         // The cell value is read after the listbox sheet is made active, and it is used below to
         // preselect matching options.
         jsValue = jsClient._getCellValue(cell);

         Select select = new Select();
         select.setName(getAttribute("name"));
         String[] legalValues = getRangeListValues(valueRange, "valuesheet",
                                                             "valuelist");
         String[] displayValues = getRangeListValues(labelRange, "labelsheet",
                                                               "labellist");

         // If the number of labels doesn't match with the number of legal
         // values, use the legal value as the label as a last resort
         int numberOfLegalValues = legalValues.length;
         int numberOfDisplayValues = displayValues.length;
         // Labels are matched to values by position. With values {a,b,c} and labels {X,Y}, the
         // options show X, Y and c. Labels beyond the last value are ignored.
         for (int i=0; i<numberOfLegalValues; i++) {
            String legalValue = legalValues[i];

            String displayValue;
            if (i < numberOfDisplayValues) {
               displayValue = displayValues[i];
            } else {
               displayValue = legalValue;
            }

            Option option = new Option(legalValue);
            // Each option is given an explicit closing tag around its label text.
            option.setNeedClosingTag(true);
            option.addElement(displayValue);

            // Every option whose value matches the cell is marked selected, so duplicate values in
            // the list are all selected.
            if (stringEqualsCellValue(legalValue, jsValue))
               option.setSelected(true);
            select.addElement(option);
         }

         // Check for "change" or "click" attribute
         String onChangeOnClick = getAttribute("change");
         String clickScript = getAttribute("click");
         if (isInteractiveMode()) {
            // If an interactive mode, we may have to modify the user's
            // onChange (if update sheet is enabled)
            if (getAttributeAsBoolean("updatesheet"))
               select.setOnChange("updateSheet(this,"+jsClient._getSheetIndex(getAttribute("sheet"))+","+cell.row+","+cell.col+","+onChangeOnClick+")");
            else if (onChangeOnClick != null)
               select.setOnChange(onChangeOnClick);
            if (clickScript != null)
               select.setOnClick(clickScript);
         } else if (!isPalmMode()) {
            // If a batch mode, the onChange and click attributes are passed
            // exactly as the user specified
           if (onChangeOnClick != null)
              select.setOnChange(onChangeOnClick);
            if (clickScript != null)
               select.setOnClick(clickScript);
         }

         // Check for "classname" attribute
         String classname = getAttribute("classname");
         if (classname != null)
            select.setClass(classname);

         // Whatever getAttributeAsBoolean returns for "disabled" is applied directly, since
         // release sets no default for it.
         select.setDisabled(getAttributeAsBoolean("disabled"));
         addPassthroughAttributes(select, passthroughAttributes);
         // Interactive mode adds the registration script. Every other mode, palm included, adds
         // the description element carrying the "R<row>C<col>" cell id.
         if (isInteractiveMode()) {
            return select.toString() + getJavaScript();
         } else {
            String cellId = "R"+cell.row+"C"+cell.col;
            GenericElement desc = getDescriptionTag(getAttribute("name"), getAttribute("sheet"), cellId);
            return select.toString() + desc.toString();
         }
      } catch (JSException e) {
         throw new JSheetTagException(e);
      }
   }

   /**
    * Generate the JavaScript text for the tag
    * @return Returns the JavaScript text for the tag
    * @throws JSheetTagException Thrown if an invalid attribute has been specified.
    **/
   private String getJavaScript() throws JSheetTagException {
      try {
         // Add entry to Registration List
         Script script = new Script();
         String cellObj = "new Cell("+cell.row+","+cell.col+")";
         // The sheet index is looked up again by the sheet name, the same way it is for the change
         // handler.
         script.addElement("regList.add("+addQuotes("listbox")+","+addQuotes(getAttribute("name"))+","+jsClient._getSheetIndex(getAttribute("sheet"))+","+getAttribute("autorefresh")+","+cellObj+");");
         return script.toString();
      } catch (JSException e) {
         throw new JSheetTagException(e);
      }
   }

}
