package com.drabevan.jsheet.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The base of the JSheet tags with a body: the buffered body is written
 * through to the enclosing writer.
 */
public class BaseBodyTag extends BaseTag {

    /**
     * Writes the body to the enclosing writer.
     *
     * @return SKIP_BODY
     */
    public int doAfterBody() throws JspException {
        BodyContent body = getBodyContent();
        if (body != null) {
            try {
                body.writeOut(getPreviousOut());
                body.clearBody();
            } catch (IOException e) {
                throw new JspException(e);
            }
        }
        return SKIP_BODY;
    }
}
