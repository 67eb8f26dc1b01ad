package com.drabevan.jsheet.taglib;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;

/**
 * <code>IfModeTag</code> defines a block of HTML which may be executed if the
 * JSheet connection is one of the specified modes.
 *
 * <p>Several modes may be given on the mode attribute, separated by "|".
 *
 * <p>This tag must be nested within a {@link ConnectTag}</p>
 *
 * @see ConnectTag
 **/
public final class IfModeTag extends BaseBodyTag {

   private final static String[] attributes = {
      "mode", // mode in which the page is being processed
      "name"  // name used to identify control
   };

   private final static String[] requiredAttributes = {
      "mode"
   };

   private final static String[] passthroughAttributes = {
      // No passthrough attributes
   };

   private boolean display = false;

   /**
    * Constructor
    **/
   public IfModeTag() {
      super();
      setTagType("ifmode");
      release();
   }

   /**
    * Set the mode attribute
    * @param s The attribute value
    **/
   public void setMode(String s) { setAttribute("mode", s); }

   /**
    * Release all resources of the tag so that they can be reused
    * @see javax.servlet.jsp.tagext.Tag#release
    **/
   public void release() {
      super.release();
      display = false;
   }

   /**
    * Execute the evaluation of the body of the tag
    * @see javax.servlet.jsp.tagext.Tag#doStartTag
    **/
   public int doStartTag() {
      JspWriter out = pageContext.getOut();

      try {
         if (inConnectTag()) {
            // If tag not specified a "name" attribute, assign one from the
            // global counter. Otherwise, check name is a valid identifier
            if (getAttribute("name") == null)
               setAttribute("name", getDefaultTagName());
            else
               checkForJavaScriptIdentifier("name");
            processURLAttributes(attributes);
            checkRequiredAttributes(requiredAttributes);

            // This code works out whether it is necessary to output
            // the body or not. If the user specified multiple mode
            // constants in the tag(separated by |), we need to check if the
            // current mode was among those specified. If so, the body is
            // output
            boolean show = false;
            StringTokenizer st = new StringTokenizer(getAttribute("mode"), "|");
            ConnectTag ct = getConnectTag();
            int connectMode = ct.getMode();
            while (st.hasMoreTokens()) {
               int tagMode = ct.validateMode(st.nextToken());
               if (connectMode == tagMode)
                   show = true;
            }
            return show ? EVAL_BODY_BUFFERED : SKIP_BODY;
         } else
            throw new JSheetTagException("NOT_NESTED", "connect", pageContext.getRequest().getLocale());
      } catch (JSheetTagException te) {
         try {
            displayError(out, te);
        } catch (IOException ie) {}
      }
      return SKIP_BODY;
   }

}
