package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.Script;

//==============================================================================
/**
 * A formfield tag that sets up a 1D time entry or display area in a HTML form. 
 *
 * This tag generates the the following HTML
 * <BR>In Palm mode:
 * <PRE>
 *      &ltINPUT TYPE="timepicker" NAME=[name] [attributes]&gt
 * </PRE>
 * Otherwise a text input, followed by a time picker link if
 * <b><i>showcellentry</i></b> is false:
 * <PRE>
 *      &ltINPUT TYPE="text" NAME=[name] [attributes]&gt
 * </PRE>
 */
public final class TimeTag extends BaseTag {


  /**
   *  List all possible attributes for this tag
   */
  private final static String[] attributes = { "autorefresh", "cell", "name", 
    "sheet", "showcellentry", "updatesheet", "change", "classname", "click", 
    "disabled", "readonly", "accept", "accesskey", "align", "dir", "id", 
    "lang", "maxlength", "onblur", "ondblclick", "onfocus", "onkeydown", 
    "onkeypress", "onkeyup", "onmousedown", "onmousemove", "onmouseout", 
    "onmouseover", "onmouseup", "onselect", "size", "style", "tabindex", 
    "title" };

  /**
   *  List of Required attributes
   */
  private final static String[] requiredAttributes = { "cell" };

  /**
   *  List of attributes that are passed straight through to HTML.
   */
  private final static String[] passthroughAttributes = { "accept", 
    "accesskey", "align", "dir", "id", "lang", "maxlength", "onblur", 
    "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup", 
    "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup", 
    "onselect", "size", "style", "tabindex", "title" };

  /**
   *  The cell reference.
   */
  private Cell cell;

  /**
   *  The client end jws engine binding.
   */
  private JSClientSession jsClient = null;


  //------------------------------------------------------------------------
  /** 
   * Constructs this tag.  Initializes this type of tag and resets its
   * attributes to their defaults.
   * @see com.drabevan.jsheet.taglib.BaseTag#release()
   */
  public TimeTag () {
    setTagType("time");
    // Applies the defaults at construction too, so a fresh handler starts with the same attribute
    // values as one reset by the container for reuse.
    release();
  }

  //------------------------------------------------------------------------
  /** 
   * Releases all resources of this tag storage so tag handler can be reused.
   * 
   * @see javax.servlet.jsp.tagext.Tag#release()
   */
  public void release() {
    super.release();
    setAttribute("autorefresh", "true");
    setAttribute("updatesheet", "true");
    setAttribute("showcellentry", "false");
    // Cleared so a reused handler fetches its engine binding again in getHTML instead of keeping
    // one from an earlier page.
    jsClient = null;
  }

  //------------------------------------------------------------------------
  /** 
   * Called by the container on the "start tag" event. Finds first form tag.
   * Checks attributes and outputs HTML.
   * 
   * @see javax.servlet.jsp.tagext.Tag#doStartTag()
   */
  public int doStartTag() {
    JspWriter out = pageContext.getOut();
    try {
      // fail if there is no form tag      
      if (! inFormTag()) {
        throw new JSheetTagException("NOT_NESTED", "form", pageContext
          .getRequest().getLocale());
      }
      // check name, preset sheet, checks URL, required attributes, and cell. 
      // checks for valid boolean values      
      if (getAttribute("name") == null) {
        setAttribute("name", getDefaultTagName());
      } else {
        // An explicit name is checked as a JavaScript identifier because it is pasted unquoted
        // into the script "document.<form>.<name>" on the picker link.
        checkForJavaScriptIdentifier("name");
      }
      processURLAttributes(attributes);
      if (getAttribute("sheet") == null) {
        // The sheet is filled in before the required-attribute check and before getCellObject,
        // which resolves "cell" against "sheet".
        setAttribute("sheet", getConnectSheet());
      }
      checkRequiredAttributes(requiredAttributes);
      cell = getCellObject("cell", "sheet");
      if (isInteractiveMode()) {
        // These two are checked only in interactive mode because only interactive output uses
        // them, pasted unquoted into the generated JavaScript.
        checkForBoolean("autorefresh");
        checkForBoolean("updatesheet");
      }
      checkForBoolean("showcellentry");
      // output HTML and JavaScript      
      out.println(getHTML());
    } catch (JSheetTagException jwcte) {
      // if there was a JSheetTagException, then display an error message
      try {
        displayError(out, jwcte);
      } catch (IOException ioe) {
        // couldn't display the error message. fail silently.
      }
    } catch (IOException ioe) {
      // couldn't write the output. fail silently.
    }
    // The body is always skipped, including after an error message is shown.
    return SKIP_BODY;
  }

  //------------------------------------------------------------------------
  /**
   * @serial assists the doStartTag method
   * @see javax.servlet.jsp.tagext.Tag#doStartTag()
   */
  private String getHTML () throws JSheetTagException {
    Input inputTag;
    Script jsTag;
    boolean disabled = getAttributeAsBoolean("disabled"), showCellEntry = 
      getAttributeAsBoolean("showcellentry"), readOnly = 
      getAttributeAsBoolean("readonly");

    String html = "";
    jsClient = (JSClientSession) getJSClient();
    inputTag = new Input();

    inputTag.setName(getAttribute("name"));
    inputTag.setDisabled(disabled);
    inputTag.setReadOnly(readOnly);
    // addPassthroughAttributes is a BaseTag method
    addPassthroughAttributes(inputTag, passthroughAttributes);

    try {
      // The active sheet must be set before the cell entry or display is read, or the value comes
      // from whichever sheet was active before.
      setActiveSheet(getAttribute("sheet"));

      // get the cell entry or cell display based on the 
      // showcellentry attribute
      if (getAttributeAsBoolean("showcellentry")) {
        inputTag.setValue(jsClient._getCellEntry(cell));
      } else {
        inputTag.setValue(jsClient._getCellDisplay(cell));
      }
      if (isPalmMode()) {
        inputTag.setType("timepicker");
        html = inputTag.toString();
      } else {
        inputTag.setType("text");
        String click = getAttribute("click");
        String change = getAttribute("change");
        if (isInteractiveMode()) {
          if (getAttributeAsBoolean("updatesheet")) { // then onChange event 
            // should call the updateSheet function
            inputTag.setOnChange("updateSheet(this," + 
              jsClient._getSheetIndex(getAttribute("sheet")) + "," + 
              cell.row + "," + cell.col + "," + change + ")");
          } else if (change != null) {
            inputTag.setOnChange(change);
          }
          if (click != null) {
            inputTag.setOnClick(click);
          }
        } else {
          if (click != null) {
            inputTag.setOnClick(click);
          }
          if (change != null) {
            inputTag.setOnChange(change);
          }
          // The class name is applied only outside interactive mode.
          String className = getAttribute("classname");
          if (className != null) {
            inputTag.setClass(className);
          }
        }
        if (showCellEntry) {
        // showing the cell entry: plain input without the time picker link
          html = inputTag.toString();
        } else {
          String jsSupportPath = getJSSupportPath();
          jsTag = new Script();
          jsTag.setLanguage("JavaScript");
          // The script tag comes first in the output so that time.js is loaded before the picker
          // link can be clicked.
          jsTag.setSrc(jsSupportPath + "time.js");
          // Change position and dimensions as desired
          String formName = getFormTag().getAttribute("name");
          A aTag = new A();
          // The href does nothing, so clicking the image only runs the onclick script and does not
          // navigate.
          aTag.setHref("javascript:doNothing()");
          // The picker window is opened under the fixed name 'time', so every time field on the
          // page shares one window.
          aTag.setOnClick("setTimeField(document." + formName + "." +
            getAttribute("name") + ");top.newWin = window.open('" + jsSupportPath +
            "time.html','time','dependent=yes,width=200,height=100,screenX=" + 
            "100,screenY=300,titlebar=yes')");
          IMG imgTag = new IMG();
          imgTag.setSrc(jsSupportPath + "time.gif");
          imgTag.setBorder(0);
          aTag.addElement(imgTag);

          html = jsTag.toString() + inputTag.toString() + aTag.toString();
        }
      }

      if (isInteractiveMode()) {
        html += getJavaScript();
      } else {
        // For row 3, col 2 this gives "R3C2".
        String cellId = "R" + cell.row + "C" + cell.col;
        GenericElement descTag = getDescriptionTag(getAttribute("name"),
          getAttribute("sheet"), cellId);
        html += descTag.toString();
      }
      return html;
    } catch (JSException jwce) {
      // Rewrapped so doStartTag reports engine failures through displayError like any other tag
      // error.
      throw new JSheetTagException( jwce );
    }
  }

  //------------------------------------------------------------------------
  /**
   * @serial assists the doStartTag method
   * @see javax.servlet.jsp.tagext.Tag#doStartTag()
   */
  private String getJavaScript () throws JSheetTagException {
    try {
      Script jsTag = new Script();
      String cellObject = "new Cell(" + cell.row + "," + cell.col + ")";
      // For a field named start on sheet 0 at row 3, col 2, this registers the field type, name,
      // sheet index, autorefresh, new Cell(3,2) and showcellentry. The name and type go through
      // addQuotes. The two booleans go in unquoted.
      jsTag.addElement("regList.add(" + addQuotes( "time" ) + "," + 
        addQuotes(getAttribute("name")) + "," + 
        jsClient._getSheetIndex(getAttribute("sheet")) + "," + 
        getAttribute("autorefresh") + "," + cellObject 
        + "," + getAttribute("showcellentry") + ");");
      return jsTag.toString();
    } catch (JSException jwce) {
      throw new JSheetTagException(jwce);
    }
  }
}
//==============================================================================
