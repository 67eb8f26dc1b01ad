package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.Script;

//==============================================================================
/**
 * A formfield tag that sets up a 1D input or display area in the HTML form. 
 *
 * This tag generates the the following HTML:
 * <BR>The cell display if <b><i>showcellentry</i></b> is false:
 * <PRE>
 *      &ltINPUT TYPE="text" NAME=[<i>name</i>] onClick=... 
 *          onChange=... VALUE=[cell display] [attributes] &gt
 * </PRE>
 * The cell entry if <b><i>showcellentry</i></b> is true:
 * <PRE>
 *      &ltINPUT TYPE="text" NAME=[<i>name</i>]
 *          VALUE=[cell entry] [attributes]&gt
 * </PRE>
 * <BR>If <b>name</b> is not entered by user, a default tag name is used. <br>
 * If <b><i>updatesheet</i></b> is true, then <b>onChange</b> calls 
 * the updateSheet function with the sheet index, row, column and the
 * <b><i>change</i></b> attribute.
 */
public final class TextTag extends BaseTag {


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
  public TextTag () {
    setTagType("text");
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
        checkForJavaScriptIdentifier("name");
      }
      processURLAttributes(attributes);
      if (getAttribute("sheet") == null) {
        setAttribute("sheet", getConnectSheet());
      }
      checkRequiredAttributes(requiredAttributes);
      cell = getCellObject("cell", "sheet");
      if (isInteractiveMode()) {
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
      }
    } catch (IOException ioe) {
      // couldn't write the output. fail silently.
    }
    return SKIP_BODY;
  }

  //------------------------------------------------------------------------
  /**
   * @serial assists the doStartTag method
   * @see javax.servlet.jsp.tagext.Tag#doStartTag()
   */
  private String getHTML () throws JSheetTagException {
    String html = "";
    // get the client end jws engine binding
    jsClient = (JSClientSession) getJSClient();

    Input inputTag = new Input();
    inputTag.setName(getAttribute("name"));
    inputTag.setType("text");
    try {
      setActiveSheet(getAttribute("sheet"));
      // get the cell entry or cell display based on the showcellentry attribute
      if (getAttributeAsBoolean("showcellentry")) {
        inputTag.setValue(jsClient._getCellEntry(cell));
      } else {
        inputTag.setValue(jsClient._getCellDisplay(cell));
      }
      String click = getAttribute("click");
      String change = getAttribute("change");
      //get the JavaScript.
      if (isInteractiveMode()) {
        if (getAttributeAsBoolean("updatesheet")) { // then onChange event 
          // should call the updateSheet function
          inputTag.setOnChange("updateSheet(this," + 
            jsClient._getSheetIndex(getAttribute("sheet")) + "," + cell.row + 
            "," + cell.col + "," + change + ")");
        } else {
          if (change != null) {
            inputTag.setOnChange(change);
          }
        }
        if (click != null) {
          inputTag.setOnClick(click);
        }
      } else if (!isPalmMode()) {
        if (click != null) {
          inputTag.setOnClick(click);
        }
        if (change != null) {
          inputTag.setOnChange(change);
        }
        String className = getAttribute("classname");
        if (className != null) {
          inputTag.setClass(className);
        }
      }

      inputTag.setDisabled(getAttributeAsBoolean("disabled"));
      inputTag.setReadOnly(getAttributeAsBoolean("readonly"));
      addPassthroughAttributes(inputTag, passthroughAttributes);
      // disable normal behavior of "Enter" key on IE browsers
      // set by onKeyPress for this tag.
      if (isBatchMode()) {
        inputTag.setOnKeyPress("if ((navigator.appName.indexOf('Microsoft') " + 
          "!= -1) && (window.event.keyCode == 13)) {window.event.returnValue " +
          "= false;window.event.cancelBubble = true;}");
      }
      if (isInteractiveMode()) {
        html = inputTag.toString()+getJavaScript();
      } else {
        String cellId = "R" + cell.row + "C" + cell.col;
        GenericElement descTag = getDescriptionTag(getAttribute("name"),
          getAttribute("sheet"), cellId);
        html = inputTag.toString() + descTag.toString();
      }
    } catch (JSException jwce) {
      throw new JSheetTagException( jwce );
    }
    return html;
  }

  //------------------------------------------------------------------------
  /**
   * @serial assists the doStartTag method
   * @see javax.servlet.jsp.tagext.Tag#doStartTag()
   */
  private String getJavaScript () throws JSheetTagException {
    try {
      Script jsTag = new Script();
      String cellObject = "new Cell("+cell.row+","+cell.col+")";
      jsTag.addElement("regList.add(" + addQuotes("text") + "," + 
        addQuotes(getAttribute("name")) + "," + 
        jsClient._getSheetIndex(getAttribute("sheet")) + "," + 
        getAttribute("autorefresh") + "," + cellObject + "," + 
        getAttribute("showcellentry") + ");");
      return jsTag.toString();
    } catch (JSException jwce) {
      throw new JSheetTagException(jwce);
    }
  }
}
//==============================================================================
