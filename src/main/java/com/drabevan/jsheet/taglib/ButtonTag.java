package com.drabevan.jsheet.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Input;

/**
 * This class represents a &lt;jsheet:button&gt; tag.
 */


public class ButtonTag extends BaseTag
{
    /** List of Jsp:Button tag attributes */
    private static final String attributes[] = {
        "action", "name", "src", "type", "change", "classname", "click", "disabled",
        "accept", "accesskey", "align", "alt", "dir", "id", "ismap",
        "lang", "onblur", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup",
        "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup",
        "size", "style", "tabindex", "title", "usemap", "value"};

    /** List of Button tag required attributes */
    private static final String requiredAttributes[] = {};

    /** List of Button tag passthrough attributes */
    private static final String passthroughAttributes[] = {
        "accept", "accesskey", "align", "alt", "dir", "id", "ismap",
        "lang", "onblur", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup",
        "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup",
        "size", "style", "tabindex", "title", "usemap", "value"};

    private String type = null;
    private String src = null;
    private String action = null;
    private String name = null;

    /** Default Constructor */

    public ButtonTag()
    {
    	// Button tag type
    	setTagType("button");
    	release();
    }

    /** Method to release resources */

	public void release() {
		super.release();
    }

	/**
	 * Sets the value attribute
	 * @param value The value for the button
	 *
	 */

	public void setValue(String value){
		setAttribute("value",value);
	}

	/**
	 * Sets the action attribute
	 * @param action The action attribute
	 */

	public void setAction(String action){
		setAttribute("action",action);
	}

	/**
	 * Sets the type of the button
	 * @param type The type of the button
	 */

	public void setType(String type){
		setAttribute("type",type);
	}

	/**
	 * Sets the source of the image
	 * @param src The source of the image
	 */

	public void setSrc(String src){
		setAttribute("src",src);
	}

	/**Start tag */

	public int doStartTag()
    {
		JspWriter out = pageContext.getOut();

    	try
    	{
    		//check input parameters

    		if ( ! inFormTag() ) {
    			throw new JSheetTagException("NOT_NESTED","form",
        				pageContext.getRequest().getLocale());
        	}

    		// Name is an optional attribute and is not required to be checked
    		if(getAttribute("name")==null) {
    			setAttribute("name",getDefaultTagName());
    		}
    		else {
    			checkForJavaScriptIdentifier("name");
    		}

    		// check URL attributes
        	processURLAttributes(attributes);

        	name = getAttribute("name");
        	type = getAttribute("type");
        	src = getAttribute("src");
        	action = getAttribute("action");


        	// Type checking

        	// type must be one of button or image
        	if(type==null)
        		type =  "button";   // default is button
        	if ( !( type.equals("button")|| (type.equals("image"))))
        		throw new JSheetTagException("INVALID_VALUE_2",new
        				String[]{"type","button","image"} , pageContext.getRequest().getLocale() );

        	// if type is button must not specify src attribute

        	if((type.equals("button"))&&(src!=null))
        	{
     			 throw  new JSheetTagException("INVALID_ATTRIBUTE_PAIR",new String[]{"type","button","src"},
    		        		 pageContext.getRequest().getLocale()
    		        		);

        	}

        	// if type is image, src attribute must be specified and should not be blank

        	if((type.equals("image"))&&(src==null||src.equals("")))
        	{
        		throw new JSheetTagException("VALUE_REQUIRES_OTHER_ATTRIBUTE",new String[]{"type","image","src"},
       		        		 pageContext.getRequest().getLocale());
        	}

    		// action is a optional attribute .If action is not mentioned must set default
        	// save for interactive mode and submit for batch mode

    		if(action==null)
        	{
        		if(isBatchMode())
        			action = "submit";
        		else
        			action = "save";
        	}
        	else	// checks for only reset,submit,save
        		if((!action.equals("reset") && (!action.equals("submit") && (!action.equals("save")))))
            		throw new JSheetTagException("INVALID_VALUE_3", new String[]{"action", "reset", "submit","save"},
            				pageContext.getRequest().getLocale());

        	// In interactive mode the action must be save

        	if((isInteractiveMode()) && (!action.equals("save")) )
        	        throw new JSheetTagException( "INVALID_INTERACTIVE_BUTTON_ACTION" ,
        	        		new String[]{"action", "save"}, pageContext.getRequest().getLocale());

    		//  if newbook attribute is true, then save cannot be called
        	if(isNewBook())
        	{
        		if((action.equals("save")))
        		throw new JSheetTagException( "SAVE_AND_NEWBOOK" ,
            	        new String[0], pageContext.getRequest().getLocale());
        	}
        	// Check required attributes

    		checkRequiredAttributes(requiredAttributes);
        	out.println( getHTML() );

        } // end of try

        catch ( JSheetTagException ex )
    	{
            try
    		{
            	displayError(out, ex );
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


	/** Method to prepare HTML code */
	private String getHTML() {

		String hiddenFieldHTML = "";

    	Input button = new Input();
    	if(type.equals("image"))
    	{
    		button.setSrc(src);
    		button.setType("image");
    	}
    	else
    		if(action.equals("reset"))
    		button.setType("reset");
    		else if(isInteractiveMode())
    			button.setType("button");
    			else
    		button.setType("submit");
        button.setName(name);

		// get 'disabled' attribute
		button.setDisabled(getAttributeAsBoolean("disabled"));

		// set click and change handlers

		String clickAttribute = getAttribute("click");
		    	if(clickAttribute!=null)
    	button.setOnClick(clickAttribute);

    	String changeAttribute = getAttribute("change");
	    if(changeAttribute!=null)
    	button.setOnChange(changeAttribute);

		// set class name

		String classAttribute = getAttribute("classname");
		if(classAttribute!=null)
        	button.setClass(classAttribute);

        addPassthroughAttributes( button, passthroughAttributes );


        if(isBatchMode())
        {
        	if(action.equals("save"))
        	{
        		Input hidden = new Input();
        		hidden.setType("hidden");
        		hidden.setName("__save");
        		hidden.setValue("true");
        		hiddenFieldHTML =  hidden.toString();
        	}

        }
       else if(isInteractiveMode())
       {
    	  // Default value for the interactive button,  is Save
    	   String value = getAttribute("value");
    		  if(value == null || value.equals(""))
    		   button.setValue("Save");

    		  // Interactive buttons save the book on click
    		  button.setOnClick("_saveBook("+clickAttribute+")");



       }
        return   hiddenFieldHTML+  button.toString();

	}

  }
