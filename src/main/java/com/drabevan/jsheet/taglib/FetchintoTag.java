/*
 * Runs a database query and copies its rows into spreadsheet cells. doStartTag checks that the tag
 * sits inside a database tag, checks the attributes and asks for the body to be buffered. doEndTag
 * then takes the query either from the buffered body or from a name looked up under the
 * datasource. It runs the query, which leaves an open cursor in jsdbc, and doFetch writes the rows
 * into the cell and then closes that cursor. The fields the_query, the_mode, queryInBody and jsdbc
 * carry state between these steps within one tag use.
 */
package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.JSClient;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.db.JSDbCursor;
import com.drabevan.jwc.jsheet.db.JSDbException;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

public class FetchintoTag extends BaseBodyTag {

    // ----------------------------------------------------- Instance Variables

    /** The attributes that must contain simple URLs */
    private final static String[] attributes =
        new String[] { "datasource", "queryname", "cell", "mode"};

    /** Required tag attributes */
    private final static String[] requiredAttributes =
        new String[] {"datasource", "cell", "mode"};

    /** All attributes that are passed-through to the rendered tag */
    private final static String[] passthroughAttributes =
        new String[] {};

    /**
     * The query text, or the name of the query.
     */
    private String the_query;
    /**
     * Copied from the mode attribute in doEndTag; doFetch compares it with "all" to pick the fetch
     * mode.
     */
    private String the_mode;
    /**
     * When true, the_query holds SQL text from the body; when false, it holds a query name to look
     * up. release() does not reset this flag.
     */
    private boolean queryInBody = false;

    /**
     * Open cursor from the last runQuery; set in dbRunQuery and cleared in doFetch once the cursor
     * is closed.
     */
    private JSDbCursor jsdbc = null;
    
    // ------------------------------------------------------------ Constructors

    /**
     * Constructs a new Fetchinto tag
     */
    public FetchintoTag() {

        super();
        this.setTagType("fetchinto");
        release();
    }

    // --------------------------------------------------------- Public Methods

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
     * @param datasource The name of the datasource
     */
    public void setDatasource(String datasource) {
        
        this.setAttribute("datasource",datasource);
    }

    /**
     * @param mode The mode
     */
    public void setMode(String mode) {
        
        this.setAttribute("mode",mode);
    }

    /**
     * Process the start tag.
     * 
     * @return SKIP_BODY or EVAL_BODY_BUFFERED
     */
    public int doStartTag() {
        
        try {
            
            if (!inDatabaseTag()) {
                throw new JSheetTagException("NOT_NESTED", "database",
                    pageContext.getRequest().getLocale());
            }

            // URL attributes are processed before the required check, so the check sees the final
            // values of datasource, cell and mode.
            processURLAttributes(attributes);
            checkRequiredAttributes(requiredAttributes);

            // The body is buffered so that doEndTag can read it as the query text when no
            // queryname is given.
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
     * Evaluate the body, buffer the body content.
     *
     * @return SKIP_BODY
     */
    public int doAfterBody() throws JspException {

        return SKIP_BODY;
    }


    public int doEndTag() {
        
        // Nesting is checked again here, so no query runs when doStartTag found the tag outside a
        // database tag.
        if (inDatabaseTag()) {

            the_mode = this.getAttribute("mode");

            try {

                if (this.getAttribute("queryname") == null) {

                    BodyContent bodyContent = getBodyContent();

                    if (bodyContent == null) {
                        throw new JSheetTagException("BAD_QUERY_NAME",
                            "noqueryinbody ",
                            pageContext.getRequest().getLocale());
                    }

                    the_query = bodyContent.getString();

                    // An empty body is rejected, but a body with only whitespace passes this
                    // check.
                    if( the_query.length() == 0) {
                        throw new JSheetTagException("BAD_QUERY_NAME",
                            "noquerygiven ",
                            pageContext.getRequest().getLocale());
                    }

                    queryInBody = true;

                } else {

                    the_query = this.getAttribute("queryname");
                }

                // dbRunQuery either returns true or throws, so doFetch runs whenever the query
                // succeeds.
                if (dbRunQuery()) {
                    doFetch();
                }

            } catch (JSheetTagException e) {
                
                try { 
                    displayError(pageContext.getOut(), e);
                } catch (IOException i) {
                    // ignore
                }                
            }
        }
        
        return EVAL_PAGE;
    }


    private boolean dbRunQuery() throws JSheetTagException {
        
        String query = null;

        // A named query is looked up under the datasource attribute; for example, datasource
        // "orders" with queryname "recent" asks the query store for that pair, and a missing entry
        // ends in BAD_QUERY_NAME.
        if (! queryInBody) {

            query = getQueries().getQuery(
                this.getAttribute("datasource"), the_query);

        } else {
            query = the_query;
        }

        
        if (query == null) {
            throw new JSheetTagException("BAD_QUERY_NAME",
                the_query,
                pageContext.getRequest().getLocale());
        }

        try {

            jsdbc = getJSDatabase().runQuery(query, false);
            return true;

        } catch (JSDbException jse) {
            
            throw new JSheetTagException(jse);
        }
    }


    private void doFetch() throws JSheetTagException {

        int mode;

        // default fetch mode
        mode = JSDbCursor.NEXT;

        // mode "all" fetches everything
        if ("all".equals(the_mode)) {
            // Any other mode value, including one in a different case such as "ALL", keeps the
            // NEXT mode.
            mode = JSDbCursor.ALL;
        }

        try {

            JSClient jsClient = getJSClient();

            // The target is built as book:sheet!cell; for example, book "Budget", sheet "Q1" and
            // cell "B2" give "Budget:Q1!B2".
            jsdbc.fetchInto(
                jsClient.getBookName() + ":" +
                jsClient.getSheetName() + "!" +
                this.getAttribute("cell"), mode);

        } catch (JSException jse) {
            throw new JSheetTagException(jse);
        } finally {

            // finish, whether the fetch succeeded or not
            try {

                // The cursor is closed even when the fetch fails; an error while closing is
                // rethrown as a tag exception.
                jsdbc.closeCursor();

            } catch (JSDbException jse) {

                throw new JSheetTagException(jse);

            } finally {

                // Clearing the field in the inner finally means no closed cursor stays on the tag,
                // even if closing fails.
                jsdbc = null;
            }
        }
    }
}
