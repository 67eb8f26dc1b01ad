package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClient;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.JSValue;
import com.drabevan.jwc.jsheet.Range;
import com.drabevan.jwc.jsheet.db.JSDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

import org.apache.ecs.ElementAttributes;
import org.apache.ecs.GenericElement;
import org.apache.ecs.html.Input;

/**
 * The base of every JSheet tag: its attributes, its place among the
 * enclosing connect, form and database tags, the checks of its attributes,
 * and the cells it reads through the connect tag's client.
 */
public class BaseTag extends BodyTagSupport implements DynamicAttributes {

    /**
     * The settings, from the resource bundle "JSheetTagLibrary" on the class
     * path, else the one in this package.
     */
    protected static ResourceBundle properties;

    static {
        try {
            properties = ResourceBundle.getBundle("JSheetTagLibrary");
        } catch (MissingResourceException me) {
            properties = ResourceBundle.getBundle("com.drabevan.jsheet.taglib.JSheetTagLibrary");
        }
    }

    /** The tag's attributes by name. */
    private Hashtable attributes = new Hashtable();

    /** The tag's type, as the description tags name it. */
    private String tagType;

    // ---------------------------------------------------------- Attributes

    /**
     * Takes every attribute of the tag in the page.
     */
    public void setDynamicAttribute(String uri, String localName, Object value) {
        setAttribute(localName, value == null ? null : value.toString());
    }

    /**
     * Sets an attribute; null removes it.
     */
    public void setAttribute(String name, String value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    /**
     * @return the attribute, or null when it is not set
     */
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * @return whether the attribute is "true"
     */
    public boolean getAttributeAsBoolean(String name) {
        return "true".equalsIgnoreCase(getAttribute(name));
    }

    public void setTagType(String type) {
        tagType = type;
    }

    public String getTagType() {
        return tagType;
    }

    /**
     * Clears the attributes; subclasses then set their defaults.
     */
    public void release() {
        super.release();
        attributes.clear();
    }

    // ------------------------------------------------------------- Nesting

    /**
     * @return this tag when it is the connect tag, else the enclosing one
     */
    private ConnectTag connect() {
        return this instanceof ConnectTag ? (ConnectTag) this : getConnectTag();
    }

    protected boolean inConnectTag() {
        return getConnectTag() != null;
    }

    protected ConnectTag getConnectTag() {
        return (ConnectTag) findAncestorWithClass(this, ConnectTag.class);
    }

    protected boolean inFormTag() {
        return getFormTag() != null;
    }

    protected FormTag getFormTag() {
        return (FormTag) findAncestorWithClass(this, FormTag.class);
    }

    protected boolean inDatabaseTag() {
        return findAncestorWithClass(this, DatabaseTag.class) != null;
    }

    protected JSClient getJSClient() {
        return connect().getJSClient();
    }

    protected String getConnectSheet() {
        return connect().getSheet();
    }

    protected String getDefaultTagName() {
        return connect().getDefaultTagName();
    }

    protected boolean isBatchMode() {
        return connect().isBatchMode();
    }

    protected boolean isInteractiveMode() {
        return connect().isInteractiveMode();
    }

    protected boolean isPalmMode() {
        return connect().isPalmMode();
    }

    protected boolean isNewBook() {
        return connect().isNewBook();
    }

    protected int getMode() {
        return connect().getMode();
    }

    /**
     * @return the connect tag's jssupportpath setting, or ""
     */
    protected String getJSSupportPath() {
        String path = connect().getAttribute("jssupportpath");
        return path == null ? "" : path;
    }

    protected JSDatabase getJSDatabase() {
        return ((DatabaseTag) findAncestorWithClass(this, DatabaseTag.class)).getJSDatabase();
    }

    /**
     * @return the enclosing database tag's dbname, or null outside one
     */
    protected String getJSDatabaseName() {
        DatabaseTag db = (DatabaseTag) findAncestorWithClass(this, DatabaseTag.class);
        return db == null ? null : db.getAttribute("dbname");
    }

    /**
     * @return the named queries of the file the queryfile setting names
     */
    protected Queries getQueries() {
        return new Queries(pageContext.getServletContext().getResourceAsStream(properties.getString("queryfile")));
    }

    // -------------------------------------------------------------- Checks

    private Locale locale() {
        return pageContext.getRequest().getLocale();
    }

    protected void checkRequiredAttributes(String[] names) throws JSheetTagException {
        for (int i = 0; i < names.length; i++)
            if (getAttribute(names[i]) == null)
                throw new JSheetTagException("MISSING_ATTRIBUTE", names[i], locale());
    }

    /**
     * Checks that the attribute, when set, is true or false.
     */
    protected void checkForBoolean(String name) throws JSheetTagException {
        String value = getAttribute(name);
        if (value != null && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
            throw new JSheetTagException("INVALID_VALUE_2", new String[] {name, "true", "false"}, locale());
    }

    /**
     * Checks that the attribute, when set, is a nonnegative integer.
     */
    protected void checkForNonNegativeInteger(String name) throws JSheetTagException {
        String value = getAttribute(name);
        if (value != null && !value.matches("\\d+"))
            throw new JSheetTagException("NONNEGATIVE_INTEGER", name, locale());
    }

    protected void checkForJavaScriptIdentifier(String name) throws JSheetTagException {
        String value = getAttribute(name);
        if (value == null || !value.matches("[A-Za-z_$][A-Za-z0-9_$]*"))
            throw new JSheetTagException("INVALID_IDENTIFIER", new String[] {name, value}, locale());
    }

    /**
     * Checks that a range and a list are not both given.
     */
    protected void checkRangeList(String rangeAttr, String listAttr) throws JSheetTagException {
        if (getAttribute(rangeAttr) != null && getAttribute(listAttr) != null)
            throw new JSheetTagException("MAXIMUM_OF_1_ATTRIBUTE", new String[] {rangeAttr, listAttr}, locale());
    }

    // ------------------------------------------------------------ Settings

    /**
     * Reads an unset attribute from the settings, key "prefix.key" (or
     * "key" when prefix is null).
     *
     * @return the attribute's value after that
     */
    protected String readProperty(String prefix, String attr, String key) {
        if (getAttribute(attr) == null) {
            try {
                setAttribute(attr, properties.getString(prefix == null ? key : prefix + "." + key));
            } catch (MissingResourceException e) {
                // stays unset
            }
        }
        return getAttribute(attr);
    }

    protected String readProperty(String prefix, String attr) {
        return readProperty(prefix, attr, attr);
    }

    protected String readProperty(String attr) {
        return readProperty(null, attr, attr);
    }

    // ------------------------------------------------------------- Request

    /**
     * @return the request parameter
     */
    protected String getURLAttribute(String name) {
        return pageContext.getRequest().getParameter(name);
    }

    /**
     * Each listed attribute whose value is a URL expression, "$name", takes
     * the value of the request parameter that it names.
     */
    protected void processURLAttributes(String[] names) {
        for (int i = 0; i < names.length; i++) {
            String value = getAttribute(names[i]);
            if (value != null && value.matches("\\$[A-Za-z_][A-Za-z0-9_]*"))
                setAttribute(names[i], getURLAttribute(value.substring(1)));
        }
    }

    // ------------------------------------------------------ Sheet and cells

    private JSClientSession client() {
        return (JSClientSession) getJSClient();
    }

    /**
     * Makes a sheet, by name or index, the active one and drops the cached
     * sheets so that the next read loads it.
     */
    protected void setActiveSheet(String sheet) throws JSheetTagException {
        try {
            client()._setActiveSheet(client()._getSheetIndex(sheet));
            client().resetSheets();
        } catch (JSException e) {
            throw new JSheetTagException(e);
        }
    }

    private short sheetIndex(String sheetAttr) throws JSException {
        String sheet = getAttribute(sheetAttr);
        return sheet == null ? -1 : client()._getSheetIndex(sheet);
    }

    protected Cell getCellObject(String cellAttr, String sheetAttr) throws JSheetTagException {
        try {
            Cell cell = new Cell(getAttribute(cellAttr));
            cell.sheetIdx = sheetIndex(sheetAttr);
            return cell;
        } catch (JSException e) {
            throw new JSheetTagException(e);
        }
    }

    /**
     * @return the range of the attribute, or null when it is not set
     */
    protected Range getRangeObject(String rangeAttr, String sheetAttr) throws JSheetTagException {
        try {
            return getRangeObject(rangeAttr, sheetIndex(sheetAttr));
        } catch (JSException e) {
            throw new JSheetTagException(e);
        }
    }

    protected Range getRangeObject(String rangeAttr, short sheetIdx) throws JSheetTagException {
        if (getAttribute(rangeAttr) == null)
            return null;
        try {
            Range range = new Range(getAttribute(rangeAttr));
            range.sheetIdx = sheetIdx;
            return range;
        } catch (JSException e) {
            throw new JSheetTagException(e);
        }
    }

    /**
     * @return the ranges of a comma list
     */
    protected List getRanges(String attr, short sheetIdx) throws JSheetTagException {
        List ranges = new ArrayList();
        StringTokenizer st = new StringTokenizer(getAttribute(attr), ",");
        try {
            while (st.hasMoreTokens()) {
                Range range = new Range(st.nextToken());
                range.sheetIdx = sheetIdx;
                ranges.add(range);
            }
        } catch (JSException e) {
            throw new JSheetTagException(e);
        }
        return ranges;
    }

    /**
     * @return the display strings of the range, else the items of the comma
     * list, else none
     */
    protected String[] getRangeListValues(Range range, String sheetAttr, String listAttr)
        throws JSheetTagException {
        try {
            if (range != null)
                return client()._getRangeDisplay(range);
        } catch (JSException e) {
            throw new JSheetTagException(e);
        }
        if (getAttribute(listAttr) == null)
            return new String[0];
        StringTokenizer st = new StringTokenizer(getAttribute(listAttr), ",");
        String[] items = new String[st.countTokens()];
        for (int i = 0; i < items.length; i++)
            items[i] = st.nextToken().trim();
        return items;
    }

    protected String[] getRangeListValues(String rangeAttr, String sheetAttr, String listAttr)
        throws JSheetTagException {
        return getRangeListValues(getRangeObject(rangeAttr, sheetAttr), sheetAttr, listAttr);
    }

    /**
     * @return whether the string equals the cell's value; numbers compare as
     * numbers
     */
    protected boolean stringEqualsCellValue(String s, JSValue value) throws JSException {
        if (!value.isNumber())
            return s.equals(value.get_strVal());
        try {
            return Double.parseDouble(s) == value.get_numVal();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // -------------------------------------------------------------- Output

    protected void addPassthroughAttributes(ElementAttributes element, String[] names) {
        for (int i = 0; i < names.length; i++)
            if (getAttribute(names[i]) != null)
                element.addAttribute(names[i], getAttribute(names[i]));
    }

    /**
     * @return the string as a JavaScript string literal
     */
    protected String addQuotes(String s) {
        if (s == null)
            return "null";
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Writes the error's message into the page.
     */
    protected void displayError(JspWriter out, JSheetTagException e) throws IOException {
        out.println("<p class=\"jsheeterror\">" + e.getMessage() + "</p>");
    }

    /**
     * @return the hidden field "__name" holding "tagtype:sheet:cellId", from
     * which the connect tag writes the submitted value into the cell
     */
    protected GenericElement getDescriptionTag(String name, String sheet, String cellId) {
        return getDescriptionTag(name, sheet, cellId, null);
    }

    /**
     * @return the hidden field "__name" holding
     * "tagtype:sheet:cellId:default"; the default (none when null) is
     * written when the form sends no value
     */
    protected GenericElement getDescriptionTag(String name, String sheet, String cellId, String def) {
        Input input = new Input();
        input.setType("hidden");
        input.setName("__" + name);
        input.setValue(getTagType() + ":" + sheet + ":" + cellId + (def == null ? "" : ":" + def));
        return input;
    }
}
