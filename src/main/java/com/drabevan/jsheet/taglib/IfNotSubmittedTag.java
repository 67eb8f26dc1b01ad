package com.drabevan.jsheet.taglib;

/**
 * <code>IfNotSubmittedTag</code> defines a block of HTML which may be executed
 * if the parent {@link FormTag} has not been submitted. Submission is indicated
 * by a public hidden URL attribute called "__submitted". If this attribute
 * exists, it means the form has been submitted back to this page.
 **/
public final class IfNotSubmittedTag extends BaseBodyTag {

   private final static String[] attributes = {
      // No attributes
   };

   private final static String[] requiredAttributes = {
      // No Required attributes
   };

   private final static String[] passthroughAttributes = {
      // No passthrough attributes
   };

   /**
    * Constructor
    **/
   public IfNotSubmittedTag() {
      super();
      setTagType("ifnotsubmitted");
      release();
   }

   /**
    * Release all resources of the tag so that they can be reused
    * @see javax.servlet.jsp.tagext.Tag#release
    **/
   public void release() {
      super.release();
   }

   /**
    * Execute the evaluation of the body of the tag
    * @see javax.servlet.jsp.tagext.Tag#doStartTag
    **/
   public int doStartTag() {
      String value = getURLAttribute("__submitted");
      return (value == null) ? EVAL_BODY_BUFFERED : SKIP_BODY;
   }
}
