package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.Range;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Script;

public final class ChartTag extends BaseTag {

    /** List of Chart tag attributes */

    private static final String attributes[] = {
        "chartname", "chartservlet", "charttemplate", "height", "name", "range",
        "sheet", "width", "classname", "click","autorefresh",
        "align", "alt", "border", "dir", "hspace", "id",  "lang", "longdesc",
        "ondblclick", "onkeydown", "onkeypress", "onkeyup","onmousedown", "onmousemove",
        "onmouseout", "onmouseover", "onmouseup", "style", "title", "vspace"} ;

    /** List of chart tag required attributes */
    private static final String requiredAttributes[] = {};

    /** List of chart tag passthrough attributes */
    private final String passthroughAttributes[] = {
        "align", "alt", "border", "dir", "hspace", "id",  "lang", "longdesc",
        "ondblclick", "onkeydown", "onkeypress", "onkeyup","onmousedown", "onmousemove",
        "onmouseout", "onmouseover", "onmouseup", "style", "title", "vspace"} ;

    String chartname = null;
    String charttemplate = null;
    String range = null;
    String width = null;
    String height = null;
    private JSClientSession jsClient = null;


    /**
     * Default constructor
     */
    public ChartTag()
    {
        // Chart tag type
        setTagType("chart");
        // Calling release() here sets the autorefresh, updatesheet and formattedcells defaults
        // before any setter runs, so a new tag starts from the same state as one the container has
        // released for reuse.
        release();
    }

    /**
     * release method for the chart tag
     */
    public void release()
    {
        // Call to the base class release
        super.release();


        // default value for autorefresh
        setAttribute("autorefresh" , "true" );

        // default value for update sheet

        setAttribute("updatesheet", "true");

        //default value for formattedcell
        setAttribute("formattedcells","true");

        // Clearing the session stops a reused tag instance from holding the client session of its
        // previous page.
        jsClient =null;
    }

    /**
     * Sets the name of the chart
     * @param chartname - Name of the chart.
     */
    public void setChartname( final String chartname )
    {
        setAttribute("chartname", chartname);
    }

	/**
	 * Sets the chartservlet
	 * @param servlet
	 */

	public void setChartservlet(final String servlet){
	    setAttribute("chartservlet",servlet);
	}

	/**
	 * Sets the charttemplate
	 * @param template
	 */

	public void setCharttemplate(final String template){
	    setAttribute("charttemplate",template);
	}

	public int doStartTag()
    {
		JspWriter out = pageContext.getOut();

    	try
    	{

    		if ( ! inConnectTag() ) {
    			throw new JSheetTagException("NOT_NESTED","connect",
        				pageContext.getRequest().getLocale());
        	}

    		// Name is an optional attribute and is not required to be checked
    		if(getAttribute("name")==null) {
    			setAttribute("name",getDefaultTagName());
    		}
    		else {
    			// A supplied name must pass the JavaScript identifier check; it becomes the image
    			// name and, in interactive mode, is written into the generated regList.add call.
    			checkForJavaScriptIdentifier("name");
    		}

    		// check URL attributes
        	processURLAttributes(attributes);

        	// The sheet defaults to the connect tag's sheet because the image URL always carries a
        	// sheet parameter and the script looks up its index.
        	if(getAttribute("sheet")==null)
        		setAttribute("sheet",getConnectSheet());


        	//Type  checking of the attributes. If chartname is specified, charttemplate
        	//and range must not be specified, except range in interactive mode

        	chartname = getAttribute("chartname");
        	// These fields are read before the branch because both branches and getHTML rely on
        	// them.
        	width = getAttribute("width");
        	height = getAttribute("height");
        	range = getAttribute("range");

        	// Without chartname, the image is built from a template and a range, so charttemplate,
        	// range, height and width are all required.
        	if(chartname == null)
        	{
        		charttemplate = getAttribute("charttemplate");

        		// single message when both charttemplate and range are missing

        		if(charttemplate == null && range == null)
        			throw new JSheetTagException("MISSING_ATTRIBUTE_PAIR",
        					new String[]{"chartname","charttemplate","range"},
                       pageContext.getRequest().getLocale());

    		   // This runs after the combined check so that a tag missing both attributes reports
    		   // one error, not two.
    		   if(charttemplate == null)
    			      throw new JSheetTagException("MISSING_ATTRIBUTE",new String[]{"charttemplate"},
                       pageContext.getRequest().getLocale()
                      );
           if(range == null)
        	   	      throw new JSheetTagException("MISSING_ATTRIBUTE",new String[]{"range"},
                       pageContext.getRequest().getLocale()
                      );

           // if chartname is not specified, height and width must be specified


           if(height == null)
    	      throw new JSheetTagException("MISSING_ATTRIBUTE",new String[]{"height"},pageContext.getRequest().getLocale()
                 );

           if(width == null)

        	   throw new JSheetTagException("MISSING_ATTRIBUTE",new String[]{"width"},pageContext.getRequest().getLocale()
                   );

        	}
        	else   // chartname is optional.
        	{

        		// outside interactive mode only chartname may be specified, without
        		// charttemplate or range

        		// in interactive mode, range is a required attribute.
        		if (!isInteractiveMode())
        			{
        			 // The attributes are read directly here because the charttemplate field is
        			 // assigned only in the branch above.
        			 if(getAttribute("charttemplate") != null || getAttribute("range") != null)
                	   throw new JSheetTagException( "EITHER_OR_ATTRIBUTE_PAIR", new String[]{"chartname",
                			   "charttemplate", "range"}, pageContext.getRequest().getLocale() );
                		}
        			else
        			{

        				// In interactive mode the range is needed because getJavaScript parses it
        				// into the registered cell bounds.
        				if(range == null)
        				{
        					throw new JSheetTagException("MISSING_ATTRIBUTE",
                                    new String[]{"range"},pageContext.getRequest().getLocale());
        				}
        			}
        	}

            checkForNonNegativeInteger("height");
        	checkForNonNegativeInteger("width");
        	// since servlet is read from properties file.
        	readProperty("chartservlet");

			// for interactive chart, autorefresh must be a boolean

        	if(isInteractiveMode())
	        	checkForBoolean("autorefresh");

		   // Markup is written only when every check passes; otherwise displayError writes the
		   // error instead.
		   out.println( getHTML());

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

    	// The tag never evaluates its body.
    	return SKIP_BODY;
    }

   private String getHTML() throws JSheetTagException
   {
	StringBuffer src;
	IMG chart = new IMG();

   	// set name of the chart
	chart.setName(getAttribute("name"));

   	// set onclick
	String clickAttribute = getAttribute("click");
	if(clickAttribute != null)
		chart.setOnClick(clickAttribute);
   	// Example with charttemplate "pie", range "A1:C4", height 200, width 300, sheet "Sheet1" and
   	// servlet "chart": "chart?charttemplate=pie&range=A1:C4&height=200&width=300&sheet=Sheet1".
   	src = new StringBuffer(getAttribute("chartservlet"));
   	src.append("?");
   	if(chartname == null)
   	{
   	          src.append("charttemplate=");
   	          src.append(charttemplate);
   	          src.append("&range=");
   	          src.append(range);
   	}
   	else
   	{

   	          src.append("chartname=");
   	          src.append(chartname);
   			// for interactive chart specify range also
   	          if(isInteractiveMode())
   	          {
   		   src.append("&range=");
   	           src.append(range);
   	          }
   	}

   	// With chartname set, height and width are optional, so each is applied to the image and the
   	// query only when present.
   	if(height!=null)
   	    {
   	       chart.setHeight(height);  // set height of the chart
   	       src.append("&height=");
   	       src.append(height);
   	    }

   	if(width!=null)
   	    {
   	       chart.setWidth(width); // set width of the chart
   	       src.append("&width=");
   	       src.append(width);
   	    }

       	src.append("&sheet=");
   	src.append(getAttribute("sheet"));
   	chart.setSrc(src.toString());

   	// set class name

	String classAttribute = getAttribute("classname");
	if(classAttribute!=null)
    	chart.setClass(classAttribute);

    addPassthroughAttributes(chart,passthroughAttributes);

       // The registration script follows the image and is emitted only in interactive mode.
       if(isInteractiveMode())
	   return chart.toString() + getJavaScript(); 
       else 
           return chart.toString();
     }


   private String getJavaScript()  throws JSheetTagException
     {
    	 try{

    	   Script script = new Script();
    	   jsClient = (JSClientSession) getJSClient();

		   setActiveSheet(getAttribute("sheet"));
           Range chartRange = new Range(range);
           String topLeft = "new Cell(" + chartRange.top + "," + chartRange.left + ")";
           String bottomRight = "new Cell(" + chartRange.bottom + "," + chartRange.right + ")";


			// autorefresh is inserted unquoted as a script literal, which is why doStartTag
			// requires it to be a boolean in interactive mode.
			script.addElement("regList.add("+addQuotes("chart")+","+
					                   addQuotes(getAttribute("name"))+","+
					                   jsClient._getSheetIndex(getAttribute("sheet"))+","+
					                   getAttribute("autorefresh")+","+
					                   topLeft+
					                   ","+bottomRight+");");
							   return script.toString();

    	 }   catch(JSException ex){
    		 // Wrapping the exception lets doStartTag display it like any other tag error.
    		 throw new JSheetTagException(ex);
    	 }
    }


}
