package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Executes a script in a JSheet client.
 * 
 */
public final class ExecuteScriptTag extends BaseBodyTag {
    
    // ---------------------------------------------------------- Static Members
    
    /** The attributes that must contain simple URLs */
    private static final String[] attributes =
        new String[] { };
    
    /** Required tag attributes */
    private static final String[] requiredAttributes =
        new String[] {};
    
    /** All attributes that are passed-through to the rendered tag */
    private static final String[] passthroughAttributes =
        new String[] {};
    
    // ------------------------------------------------------------- Constructor

    /**
     * Constructs an executescript tag.
     */
    public ExecuteScriptTag() {
        
        super();
        
        this.setTagType("executescript");    
        release();
    }

    // -------------------------------------------------------- Public methods

    /**
     * Release all allocated resources.
     */
    public void release() {
        
        super.release();
    }

    /**
     * Process the start tag.
     *
     * @return SKIP_BODY or EVAL_BODY_BUFFERED
     */
    public int doStartTag() {
        
        try {
            
            if (!inConnectTag()) {
                throw new JSheetTagException("NOT_NESTED", "connect",
                    pageContext.getRequest().getLocale());
            }

            // Evaluate body to obtain the script
            return EVAL_BODY_BUFFERED;
            
        } catch (JSheetTagException e) {
            
            try { 
                displayError(pageContext.getOut(), e);
            } catch (IOException i) {
                // ignore
            }
        }
        
        return SKIP_BODY;
    }
   
    /**
     * Executed after the body has been evaluated.
     *
     * @return SKIP_BODY
     */
    public int doAfterBody() throws JspException {

        return SKIP_BODY;
    }

    /**
     * Process the end tag.
     *
     * @return EVAL_PAGE
     */
    public int doEndTag() {

        try {

            // get actual script
            BodyContent bodyContent = getBodyContent();
            if (bodyContent != null) {
                getJSClient().executeScript(bodyContent.getString());
            }

        } catch (JSException jse) {
            
            try { 
                displayError(
                    pageContext.getOut(), new JSheetTagException(jse));
            } catch (IOException i) {
                // ignore
            }
        }

        return EVAL_PAGE;
    }        
}
