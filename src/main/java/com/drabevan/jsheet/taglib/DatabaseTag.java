/*
 * Opens a database connection through the session of the enclosing connect tag and closes it when
 * the tag ends. doStartTag requires that nesting, reads the attributes, checks that dbuser,
 * dbpassword and dbname are present, then connects. Any failure is written to the page and the
 * body is skipped. getJSDatabase exposes the connection between the start and end of the tag.
 */
package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.db.JSDatabase;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public final class DatabaseTag extends BaseBodyTag {

	private static final String attributes[] = {
		"dbuser", "dbpassword", "dbname", "name"
	};
	private static final String requiredAttributes[] = {
		"dbuser", "dbpassword", "dbname"
	};
	private static final String passthroughAttributes[] = new String[0];
    private JSDatabase jsdb;

    public DatabaseTag()
    {
        jsdb = null;
        setTagType("database");
        release();
    }

    public void release()
    {
        super.release();
    }

    public final JSDatabase getJSDatabase()
    {
        return jsdb;
    }

    public int doStartTag()
    {
        JspWriter out = pageContext.getOut();
        try
        {
            if(!inConnectTag())
                throw new JSheetTagException("NOT_NESTED", "connect", pageContext.getRequest().getLocale());
            processURLAttributes(attributes);
            readProperties();
            checkRequiredAttributes(requiredAttributes);
            JSClientSession jsclientsession = (JSClientSession)getJSClient();
            try
            {
                // The connection is kept in the field and stays open until doEndTag disconnects
                // it.
                jsdb = jsclientsession._dbConnect(getAttribute("dbname"), getAttribute("dbuser"), getAttribute("dbpassword"));
            }
            catch(JSException jsexception)
            {
                throw new JSheetTagException(jsexception);
            }
            return EVAL_BODY_BUFFERED;
        }
        catch(JSheetTagException jsheettagexception)
        {
            try
            {
                // When an error is displayed, jsdb has not been assigned by this call, so doEndTag
                // finds nothing new to close.
                displayError(out, jsheettagexception);
                return SKIP_BODY;
            }
            catch(IOException ioexception)
            {
                return SKIP_BODY;
            }
        }
    }

    public int doEndTag()
    {
        if(jsdb != null)
            try
            {
                jsdb.disconnect();
            }
            catch(JSException jsexception)
            {
                return EVAL_PAGE;
            }
            finally
            {
                // Runs even when disconnect throws, so a reused tag instance never disconnects the
                // same connection twice.
                jsdb = null;
            }
        return EVAL_PAGE;
    }

    private void readProperties()
    {
        readProperty(null, "jssupportpath");
        String name;
        // jssupportpath is read without a name, but the database properties are looked up only
        // when a name attribute is set.
        if((name = getAttribute("name")) == null)
            return;
        readProperty(name, "dbname");
        readProperty(name, "dbuser");
        readProperty(name, "dbpassword");
    }

}
