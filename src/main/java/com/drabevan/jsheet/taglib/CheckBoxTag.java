package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.GenericElement;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.Script;

/** This class represents a &lt;jsheet:checkbox&gt; tag.
 */



public final class CheckBoxTag extends BaseTag {

    /** List of Checkbox tag attributes */
    private static final String attributes[] = {
        "autorefresh", "cell", "falsevalue", "labelcell", "labelsheet", "labeltext", "name", "sheet",
        "truevalue", "updatesheet", "change", "classname", "click", "disabled",
        "readonly", "accept", "accesskey", "align", "dir", "id", "lang",
        "onblur", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup",
        "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup",
        "onselect", "size","style", "tabindex", "title"};


    /** List of checkbox tag required attributes */
    private static final String requiredAttributes[] = {"cell"};

    /** List of checkbox tag passthrough attributes */
    private static final String passthroughAttributes[] = {
        "accept", "accesskey", "align", "dir", "id", "lang",
        "onblur", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup",
        "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup",
        "onselect", "size", "style", "tabindex", "title"};


   private Cell cell ;
   private String trueValue;
   private String falseValue;

   private JSClientSession jsClient =null;


   /** Constructor */

   public CheckBoxTag ()
   {
	   // Set tag type
	 setTagType("checkbox");
	 // As in the chart tag, release() supplies the defaults: truevalue "1", falsevalue "0", and
	 // updatesheet and autorefresh "true".
	 release();
    }

   /**Method to release resources */

   public void release()
   {
	   super.release();

   	    setAttribute("truevalue", "1");  //Default true value
   	    setAttribute("falsevalue", "0");  //Default false value
   	    setAttribute("updatesheet", "true");
        setAttribute("autorefresh" , "true");
        // Dropping the session keeps a reused instance from holding the previous page's client.
        jsClient = null;

   }

   /** Sets the labelcell attribute.
    * @param labelCell The label cell
    */
   public void setLabelcell( String labelCell )
   { setAttribute("labelcell", labelCell);
   }


   /** Sets the labeltext attribute.
    * @param labeltext The label text
    */
   public void setLabeltext( String labeltext)
   { setAttribute("labeltext",labeltext);
   }


   /** Sets the truevalue attribute
    * @param truevalue The truevalue
    */
   public void setTruevalue( String truevalue)
   { setAttribute("truevalue", truevalue);
   }



   /** Sets the falsevalue attribute
    * @param falseValue The falsevalue
    */
   public void setFalsevalue( String falseValue)
   { setAttribute("falsevalue", falseValue);
   }

   public int doStartTag()
   {
 	 JspWriter out = pageContext.getOut();

     try
	 {
 		// Invalid occurrence of tag, then raise exception

 		// Check input parameters

     	// Form tag check

    	if ( ! inFormTag() ) {
        	throw new JSheetTagException("NOT_NESTED","form",
        	                           pageContext.getRequest().getLocale());
         }

   			// Name is an optional attribute and is not required to be checked
   	        if(getAttribute("name")==null) {
   	        		// Names that are not supplied get a generated default; a supplied name must be
   	        		// a JavaScript identifier because it is registered in script.
   	        		setAttribute("name",getDefaultTagName());
   		    }
   	        else {
   	        	checkForJavaScriptIdentifier("name");
   	        }

 		// check URL attributes
     	processURLAttributes(attributes);

     	// default for sheet key is connect key

     	if(getAttribute("sheet")==null)
     		 setAttribute("sheet",getConnectSheet());

		// Check required attributes and set CELL object
		checkRequiredAttributes(requiredAttributes);

		//  cell is specified through the cell and sheet attributes
		cell = getCellObject("cell","sheet");

		if(isInteractiveMode())
		{
			// Both values must be booleans: autorefresh is written unquoted into script, and
			// updatesheet is read with getAttributeAsBoolean.
			checkForBoolean("autorefresh");
			checkForBoolean("updatesheet");
		}

		// check the labeltext and labelcell attributes are parallel
		 checkRangeList("labelcell","labeltext");
		// default labelsheet if not given is the sheet of the checkbox

		 if(getAttribute("labelsheet")==null)
		 {
			 // Labels are read from the checkbox's own sheet unless labelsheet says otherwise.
			 setAttribute("labelsheet",getAttribute("sheet"));
		 }

       out.println(getHTML());
    }
 	catch ( JSheetTagException ex )
 	{
 		try
 		{
 			displayError( out,  ex );
 		}
 		catch ( IOException ex1 )
 		{
 			/* Ignore */
 		}
     }
     catch ( IOException ex2 )
     {
 		/* Ignore */
     }
     return SKIP_BODY;
  }


   private String getHTML() throws JSheetTagException {

	   try {
		    jsClient = (JSClientSession)getJSClient();
	        //get attributes and validate

	        falseValue = getAttribute("falsevalue");

	   	    Input checkinput = new Input();
    	    checkinput.setType("checkbox");
    	    checkinput.setName(getAttribute("name"));
    	    String labelDisplay[] = getRangeListValues("labelcell","labelsheet","labeltext");
    	   	// is selected
		    setActiveSheet(getAttribute("sheet")); //Client side active sheet. (connection)
        	trueValue = getAttribute("truevalue");

		    checkinput.setValue(trueValue);

        	// The box is checked only when the cell value equals truevalue; falsevalue and any
        	// other value leave it unchecked.
        	if(stringEqualsCellValue(trueValue,jsClient._getCellValue(cell)))
        		checkinput.setChecked(true);

        	String clickAttribute = getAttribute("click");
        	String changeAttribute = getAttribute("change");

        	// in interactive mode with updatesheet, the click handler updates the sheet
        	// and then invokes the click attribute

        	if(isInteractiveMode())
	        {
	        	// The click text goes in verbatim as the fifth argument, and the literal null is
	        	// passed when click is absent. For sheet index 0 and cell row 3, column 2, this
	        	// gives "updateSheet(this,0,3,2,null)".
	        	if(getAttributeAsBoolean("updatesheet"))
	        	    checkinput.setOnClick("updateSheet(this,"+jsClient._getSheetIndex(getAttribute("sheet"))+","+
	        	    		cell.row+","+cell.col+","+clickAttribute+")");
	        	else
	        	   if(clickAttribute != null)
	        	    checkinput.setOnClick(getAttribute("click"));
	        	if(changeAttribute != null)
                    checkinput.setOnChange(getAttribute("change"));
	        }
            else if (!isPalmMode()) {
            		// In palm mode no click or change handlers are emitted.
            		if(clickAttribute != null)
            			checkinput.setOnClick(getAttribute("click"));
                    if(changeAttribute != null)
                        checkinput.setOnChange(getAttribute("change"));
            }
	        // set class name

            String classAttribute = getAttribute("classname");
    		if(classAttribute != null)
            	checkinput.setClass(classAttribute);

    		// Disabled attribute check-box

            checkinput.setDisabled(getAttributeAsBoolean("disabled"));

    		// Read-only or not

            checkinput.setReadOnly(getAttributeAsBoolean("readonly"));


            // any other attribute coming as passthrough in the checkbox

            addPassthroughAttributes(checkinput, passthroughAttributes );

            // 	 Add description text

    		if(labelDisplay.length != 0)
    		{
        		// Only the first label value is shown, even if the range list yields more.
        		checkinput.addElement(labelDisplay[0]);
    		}

    		if(isInteractiveMode())
	        	return checkinput.toString()+getJavaScript();
    		else
    		{
    			// This is the cell name passed to the description tag; row 3, column 2 gives
    			// "R3C2".
    			String cellName =  "R"+cell.row+"C"+cell.col;
        		GenericElement  descriptionTag = getDescriptionTag(getAttribute("name"), getAttribute("sheet"), cellName,falseValue);
                return checkinput.toString()+descriptionTag.toString();
    		}
	     }

	   catch(JSException ex) {
	          throw new JSheetTagException(ex);
	   }
   }


   private String getJavaScript() throws JSheetTagException{

	   try {

	        Script script = new Script();
	        String cellObj = "new Cell("+cell.row+","+cell.col+")";
			// truevalue and falsevalue are quoted as strings, while autorefresh stays a boolean
			// literal.
			script.addElement("regList.add("+addQuotes("checkbox")+","+
			                   addQuotes(getAttribute("name"))+","+
			                   jsClient._getSheetIndex(getAttribute("sheet"))+","+
			                   getAttribute("autorefresh")+","+cellObj+","+addQuotes(trueValue)+","+addQuotes(falseValue)+");");

			return  script.toString();
	        } catch(JSException ex)
	        {
	        	throw new JSheetTagException(ex);
	        }

    }

}
