package com.drabevan.jsheet.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Form;
import org.apache.ecs.html.Input;

/**
 * JSheetTag <code>form</code> generates a form tag. All other form
 * controls must be nested within a form tag.
 * 
 */
public class FormTag extends BaseBodyTag {

    // ----------------------------------------------------- Instance Variables

    /** The attributes that must contain simple URLs */
    private final static String[] attributes =
        new String[] {
        "action", "name", "charset",
        "classname", "click",
        "accept", "dir", "enctype", "id", "lang", "method", "ondblclick",
        "onkeydown", "onkeypress", "onkeyup", "onmousedown", "onmousemove",
        "onmouseout", "onmouseover", "onmouseup", "onreset", "onsubmit",
        "style", "target", "title" };

    /** Required tag attributes */
    private final static String[] requiredAttributes =
        new String[] {};

    /** All attributes that are passed-through to the rendered tag */
    private final static String[] passthroughAttributes =
        new String[] {
        "accept", "dir", "enctype", "id", "lang", "method", "ondblclick",
        "onkeydown", "onkeypress", "onkeyup", "onmousedown", "onmousemove",
        "onmouseout", "onmouseover", "onmouseup", "onreset", "onsubmit",
        "style", "target", "title" };

    // ------------------------------------------------------------ Constructors

    /**
     * Constructs a form tag
     */
    public FormTag() {
        
        super();
        this.setTagType("form");    
        // release() runs in the constructor so the charset default also applies to a new tag.
        release();
    }

    // --------------------------------------------------------- Public Methods

    /**
     * Release all allocated resources.
     */
    public void release() {
        
        super.release();
        // The charset becomes the form's accept-charset. UTF-8 is restored on every release.
        this.setAttribute("charset", "UTF-8");
    }

    public void setAction(String action) {
        this.setAttribute("action", action);
    }

    public void setCharset(String charset) {
        this.setAttribute("charset", charset);
    }

    public void setEnctype(String enctype) {
        this.setAttribute("enctype", enctype);
    }

    public void setMethod(String method) {
        this.setAttribute("method", method);
    }

    public void setTarget(String target) {
        this.setAttribute("target", target);
    }

    public void setOnreset(String onreset) {
        this.setAttribute("onreset", onreset);
    }

    public void setOnsubmit(String onsubmit) {
        this.setAttribute("onsubmit", onsubmit);
    }    

    /**
     * Process the start tag.
     * 
     * @return EVAL_BODY_BUFFERED
     */
    public int doStartTag() {
        
        JspWriter out           = pageContext.getOut();
        
        try {
            
            // The form must sit inside a connect tag.
            if (!inConnectTag()) {
                throw new JSheetTagException("NOT_NESTED", "connect",
                    pageContext.getRequest().getLocale());
            }

            // The name attribute is optional.
            // If it is not provided assign it a default value.
            if(this.getAttribute("name") == null) {
                
                this.setAttribute("name", getDefaultTagName());
                
            } else {

                // Check that the value conforms to the format
                // for JavaScript identifiers.
                checkForJavaScriptIdentifier("name");
            }

            processURLAttributes(attributes);

            // If the form action is not set assign it a default value.
            if(this.getAttribute("action") == null) {

                // By default the form posts back to the current request URI. getRequestURI
                // excludes the query string.
                this.setAttribute("action",
                    ((HttpServletRequest )pageContext.getRequest())
                    .getRequestURI());
            }

            out.println(getHTML());
        
        } catch (JSheetTagException e) {
            
            try { 
                displayError(out, e);
            } catch (IOException i) {
                // ignore
            }   
        
        } catch (IOException e) { 
            // ignore
        }

        // The body is evaluated even after an error has been displayed.
        return EVAL_BODY_BUFFERED;
    }

    
    /**
     * Process the end tag, closing the form.
     *
     * @return EVAL_PAGE
     */
    public int doEndTag() {

        JspWriter out = pageContext.getOut();

        try {
             // The closing tag is written here because getHTML emits only the opening tag, so the
             // nested controls' output falls inside the form.
             out.println("</form>");
        } catch (IOException e) {
            // ignore
        }

        return EVAL_PAGE;
    }

    // ------------------------------------------------------- Protected Methods
    
    /**
     * Render HTML
     * 
     * @return The html text that the tag generates
     */
    String getHTML() {

        Form form = new Form();
        // Without this setting the rendered form would close immediately, leaving nested controls
        // outside it.
        form.setNeedClosingTag(false);
        form.setAction(this.getAttribute("action"));
        form.setAcceptCharset(this.getAttribute("charset"));
        form.setName(this.getAttribute("name"));
        
        String onClick = this.getAttribute("click");

        if (onClick != null) {
            form.setOnClick( onClick);
        }

        String className = this.getAttribute("classname");

        if (className != null) {
            form.setClass(className);
        }

        this.addPassthroughAttributes(form, passthroughAttributes);

        // add the hidden form tag
        Input hidden = new Input();
        hidden.setType("hidden");
        // Every submission of this form carries __submitted=true.
        hidden.setName("__submitted");
        hidden.setValue("true");
        form.addElement(hidden); 

        return form.toString();
    }
}
