package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.db.JSDbException;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Executes an SQL query. The query can either be given in
 * the body (contents) of this tag, or in the the XML definitions.
 * 
 */
public final class ExecuteQueryTag extends BaseBodyTag {
    
    // ---------------------------------------------------------- Static Members
    
    /** The attributes that must contain simple URLs */
    private static final String[] attributes = {
        "queryname", "dbname"
    };
    
    /** Required tag attributes */
    private static final String[] requiredAttributes =
        new String[] {};
    
    /** All attributes that are passed-through to the rendered tag */
    private static final String[] passthroughAttributes =
        new String[] {};
    
    // ------------------------------------------------------------- Constructor

    /**
     * Constructs an executequery tag.
     */
    public ExecuteQueryTag() {

        super();
        this.setTagType("executequery");
        // release() runs in the constructor so a new tag and a released one start alike.
        release();
    }

    // ---------------------------------------------------------- Public methods

    /**
     * Release all allocated resources.
     */
    public void release() {

        super.release();
    }

    /**
     * @param queryname The name of the query
     */
    public void setQueryname(String queryname) {
        
        this.setAttribute("queryname",queryname);
    }

    /**
     * Process the start tag.
     *
     * @return EVAL_BODY_BUFFERED or SKIP_BODY
     */
    public int doStartTag() {
        
        // The body is buffered so that doEndTag can read it as the query text.
        try {
            
            if (!inDatabaseTag()) {
                throw new JSheetTagException("NOT_NESTED", "database",
                    pageContext.getRequest().getLocale());
            }

            // Evaluate body to obtain the query
            return EVAL_BODY_BUFFERED;
            
        } catch (JSheetTagException e) {
            
            try { 
                displayError(pageContext.getOut(), e);
            } catch (IOException i) {
                // ignore
            }
        }
        
        // This is reached only after an error. The body is then skipped.
        return SKIP_BODY;
    }
   
    /**
     * Executed after the body has been evaluated.
     *
     * @return SKIP_BODY
     */
    public int doAfterBody() throws JspException {

        // The body is evaluated once, and nothing runs until doEndTag.
        return SKIP_BODY;
    }

    /**
     * Process the end tag.
     *
     * @return EVAL_PAGE
     */
    public int doEndTag() {

        try {

            String query = null;
            Queries queries = getQueries();
            BodyContent bodyContent = null;

            // A dbname attribute takes precedence over the enclosing database tag's name.
            String dbName = (this.getAttribute("dbname") == null) ?
                this.getJSDatabaseName() : this.getAttribute("dbname");

            // With no database name, nothing runs and no error is shown.
            if (dbName == null) return EVAL_PAGE;
            
            if (this.getAttribute("queryname") == null) {

                bodyContent = getBodyContent();

                // Without a queryname, the buffered body is the SQL. Missing body content is
                // reported as a bad query.
                if (bodyContent == null) {
                    throw new JSheetTagException("BAD_QUERY_NAME", "no body",
                        pageContext.getRequest().getLocale());
                }

                query = bodyContent.getString();

            } else {

                // A named query is looked up by both the database name and the query name.
                query = queries.getQuery(
                    dbName, this.getAttribute("queryname"));
            }

            if (query == null) {
                throw new JSheetTagException("BAD_QUERY_NAME",
                    this.getAttribute("queryname"),
                    pageContext.getRequest().getLocale());
            }

            try {
                
                // The statement is run for its effect. No cursor or result is kept.
                this.getJSDatabase().runSQL(query);
                
            } catch (JSDbException jsdbe) {

                throw new JSheetTagException(jsdbe);
            }

        } catch (JSheetTagException e) {
            
            try { 
                displayError(pageContext.getOut(), e);
            } catch (IOException i) {
                // ignore
            }
        }
        
        // The rest of the page is always rendered, whether or not the query succeeded.
        return EVAL_PAGE;
    }
}
