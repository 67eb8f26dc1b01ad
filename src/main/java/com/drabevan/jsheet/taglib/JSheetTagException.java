package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.JSException;

import java.util.Locale;

/**
 * <code>JSheetTagException</code> is thrown when there is a problem using
 * a tag.
 **/
public final class JSheetTagException extends Exception {

   /**
    * Constructor
    * @param errNum Error key of the message
    * @param parm1 Parameter used by error message
    **/
   JSheetTagException(String errNum, String parm1, Locale loc) {
      super(new TagMessages(loc).getMessage(errNum, new String[] {parm1}));
   }


  /**
	* Constructor
	* @param errNum Error key of the message
	**/
 JSheetTagException(String errNum, String[] parm1, Locale loc) {
		super(new TagMessages(loc).getMessage(errNum, parm1));
	}

   /**
    * Constructor, copies message from a JSException
    * @param e The exception that occurred
    **/
   JSheetTagException(JSException e) {
      super(e.getMessage());
   }
}
