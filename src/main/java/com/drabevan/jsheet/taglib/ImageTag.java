package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Script;

/**  <code>ImageTag</code> creates an &lt;IMG&gt;
 * element.
 **/
public final class ImageTag extends BaseTag {

   private final static String[] attributes = {
      "autorefresh", // true/false value, default=true
      "cell",        // cell in format AB123
      "name",        // name used to identify control
      "sheet",       // name of sheet
      "classname",   // class used for control
      "click",       // click event
      "align",       // (top|middle|bottom|left|right|texttop|baseline|absbottom|absmiddle)
      "alt",         // alternative text
      "border",      // width (in pixels)
      "dir",         // (rtl|ltr)
      "height",      // (in pixels)
      "hspace",      // (in pixels)
      "id",          // id
      "ismap",       // (true|false|)
      "lang",        // ISO language code
      "longdesc",    // URI (points to another page that describes this image)
      "ondblclick",  // double click event (always interactive)
      "onkeydown",   // key pressed event (always interactive)
      "onkeypress",  // key pressed event (always interactive)
      "onkeyup",     // key pressed event (always interactive)
      "onmousedown", // mouse button pressed event (always interactive)
      "onmousemove", // mouse moved event (always interactive)
      "onmouseout",  // mouse moved event (always interactive)
      "onmouseover", // mouse moved event (always interactive)
      "onmouseup",   // mouse button pressed event (always interactive)
      "style",       // CSS style
      "title",       // title
      "usemap",      // URI
      "vspace",      // (in pixels)
      "width"        // (in pixels)
   };

   private final static String[] requiredAttributes = {
      "cell"
   };

   /**
    * The tag itself handles "autorefresh", "cell", "name", "sheet", "classname" and "click", so
    * they are left out here.
    */
   private final static String[] passthroughAttributes = {
      "align",
      "alt",
      "border",
      "dir",
      "height",
      "hspace",
      "id",
      "ismap",
      "lang",
      "longdesc",
      "ondblclick",
      "onkeydown",
      "onkeypress",
      "onkeyup",
      "onmousedown",
      "onmousemove",
      "onmouseout",
      "onmouseover",
      "onmouseup",
      "style",
      "title",
      "usemap",
      "vspace",
      "width"
   };

   private Cell cell;                  // [row, col] value
   private JSClientSession jsClient = null;


   /**
    * Constructor
    **/
   public ImageTag() {
      super();
      setTagType("image");
      // Sets "autorefresh" to "true", the same default a reused instance gets.
      release();
   }

   /**
    * Release all resources of the tag so that they can be reused
    * @see javax.servlet.jsp.tagext.Tag#release
    **/
   public void release() {
      super.release();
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
         // Unlike the form controls, an image needs only an enclosing connect tag, not a form.
         if (inConnectTag()) {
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

            // "autorefresh" is used only by the interactive registration script, so it is only
            // validated there.
            if (isInteractiveMode())
               checkForBoolean("autorefresh");
            out.println(getHTML());
         } else
            throw new JSheetTagException("NOT_NESTED", "connect", pageContext.getRequest().getLocale());
      } catch (JSheetTagException te) {
         try {displayError(out, te);}catch (IOException ie) {}
      } catch (IOException ie) {
      }
      return SKIP_BODY;
   }

   /**
    * Generate the HTML for the tag
    * @return Returns the HTML for the tag
    * @throws JSheetTagException Thrown if an invalid attribute has been specified
    **/
   private String getHTML() throws JSheetTagException {

      jsClient = (JSClientSession)getJSClient();
      // The named sheet is made active before the cell is read, so the display value comes from
      // that sheet.
      setActiveSheet(getAttribute("sheet"));

      IMG img = new IMG();
      img.setName(getAttribute("name"));

      // Add "click" attribute if present
      String clickScript = getAttribute("click");
      // "click" is not a passthrough attribute. It becomes the onclick handler here, just as
      // "classname" becomes the class attribute below.
      if (clickScript != null)
         img.setOnClick(clickScript);

      try {
         // The cell's display text becomes the image source, so the bound cell is expected to hold
         // an image URL.
         img.setSrc(jsClient._getCellDisplay(cell));
      } catch (JSException e) {
         throw new JSheetTagException(e);
      }

      String classname = getAttribute("classname");
      if (classname != null)
         img.setClass(classname);

      addPassthroughAttributes(img, passthroughAttributes);
      // Only interactive mode adds the registration script. In other modes the image is written
      // alone, with no description element.
      if (isInteractiveMode())
         return img.toString() + getJavaScript();
      else
         return img.toString();
   }

   /**
    * Generate the JavaScript for the tag
    * @return Returns the JavaScript for the tag
    * @throws JSheetTagException Thrown if an invalid attribute has been specified
    **/
   private String getJavaScript() throws JSheetTagException {
      try {
         // Add entry to Registration List
         Script script = new Script();
         String cellObj = "new Cell("+cell.row+","+cell.col+")";
         // jsClient is set in getHTML before this method is called from there.
         script.addElement("regList.add("+addQuotes("image")+","+addQuotes(getAttribute("name"))+","+jsClient._getSheetIndex(getAttribute("sheet"))+","+getAttribute("autorefresh")+","+cellObj+");");
         return script.toString();
      } catch (JSException e) {
         throw new JSheetTagException(e);
      }
   }

}
