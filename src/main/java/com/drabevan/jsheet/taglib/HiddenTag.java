package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.Script;

/**
 * <code>HiddenTag</code> creates a Hidden
 * control of a form which is bound to a cell of a Spreadsheet.
 * <p>This tag must be nested within a FormTag.</p>
 **/
public final class HiddenTag extends BaseTag {

   private final static String[] attributes = {
      "autorefresh", // true/false value, default=true
      "cell",        // cell in format AB123
      "name",        // name used to identify control
      "sheet"        // name of sheet
   };

   private final static String[] requiredAttributes = {
      "cell"
   };

   private final static String[] passthroughAttributes = {
      // No passthrough attributes
   };

   private Cell cell;                  // [row, col] value
   private JSClientSession jsClient = null;

   /**
    * Constructor
    **/
   public HiddenTag() {
      super();
      setTagType("hidden");
      // Calling release() from the constructor gives a new instance the same defaults as one the
      // container reuses, so "autorefresh" starts as "true".
      release();
   }

   /**
    * Release all resources of the tag so that they can be reused
    * @see javax.servlet.jsp.tagext.Tag#release
    **/
   public void release() {
      super.release();
      // The value goes unquoted into the regList.add script, so it must stay a JavaScript boolean
      // literal. It is only checked in interactive mode, the only mode that writes that script.
      setAttribute("autorefresh", "true");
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
            checkRequiredAttributes(requiredAttributes);
            cell = getCellObject("cell", "sheet");

            if (isInteractiveMode())
               checkForBoolean("autorefresh");

            // getHTML sets jsClient, which getJavaScript uses, so the HTML must be built first.
            String script = getHTML();
            if (isInteractiveMode())
               script += getJavaScript();
            out.println(script);
         } else
            throw new JSheetTagException("NOT_NESTED", "form", pageContext.getRequest().getLocale());
      } catch (JSheetTagException te) {
         // Tag errors are written into the page rather than thrown to the container. An
         // IOException while writing is dropped.
         try {displayError(out, te);}catch (IOException ie) {}
      } catch (IOException ie) {
      }
      return SKIP_BODY;
   }

   /**
    * Generate HTML text
    * @return Returns the HTML for the tag
    * @throws JSheetTagException Thrown if an invalid attribute has been specified.
    **/
   private String getHTML() throws JSheetTagException {

      jsClient = (JSClientSession)getJSClient();

      Input input = new Input();
      input.setName(getAttribute("name"));
      input.setType("hidden");
      try {
         setActiveSheet(getAttribute("sheet"));
         input.setValue(jsClient._getCellDisplay(cell));
      } catch (JSException e) {
         throw new JSheetTagException(e);
      }
      addPassthroughAttributes(input, passthroughAttributes);
      if (isBatchMode()) {
         // Row 3, column 5 gives the cell id "R3C5".
         String cellId = "R"+cell.row+"C"+cell.col;
         GenericElement desc = getDescriptionTag(getAttribute("name"), getAttribute("sheet"), cellId);
         return input.toString() + desc.toString();
      } else
         return input.toString();
   }

   /**
    * Generate JavaScript text
    * @return Returns the Javascript for the tag
    * @throws JSheetTagException Thrown if an invalid attribute has been specified.
    **/
   private String getJavaScript() throws JSheetTagException {
      try {
         // Add entry to Registration List
         Script script = new Script();
         String cellObj = "new Cell("+cell.row+","+cell.col+")";
         // The tag type and name are quoted. The sheet index, autorefresh and the Cell constructor
         // go in as bare JavaScript, for example a sheet index of 0 followed by true and new
         // Cell(3,5).
         script.addElement("regList.add("+addQuotes("hidden")+","+addQuotes(getAttribute("name"))+","+jsClient._getSheetIndex(getAttribute("sheet"))+","+getAttribute("autorefresh")+","+cellObj+");");
         return script.toString();
      } catch (JSException e) {
         throw new JSheetTagException(e);
      }
   }

}
