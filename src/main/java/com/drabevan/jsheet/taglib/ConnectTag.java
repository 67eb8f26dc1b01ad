package com.drabevan.jsheet.taglib;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSClient;
import com.drabevan.jwc.jsheet.JSClientSession;
import com.drabevan.jwc.jsheet.JSException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Applet;
import org.apache.ecs.html.Param;
import org.apache.ecs.html.Script;

public class ConnectTag extends BaseBodyTag {

  	private static final String attributes[] = {
		"applet", "appletpoll", "host", "javascriptexceptions", "mode",
		"name", "newbookname", "openbookname", "password", "port",
		"servlet", "shared", "sheet", "templatename", "timeout",
		"loadbalance", "user"
	};
	private static final String requiredAttributes[] = {
		"host", "user", "password"
	};
	private static final String passthroughAttributes[] = new String[0];
	static final int MODE_BATCH = 0;
	static final int MODE_INTERACTIVE = 1;
	static final int MODE_PALM = 2;
	static final String modes[] = {
		"batch", "interactive", "palm"
	};
    private int tagCount = 0;
    private JSClientSession jsClient = null;
    private int mode = MODE_BATCH;
    private boolean newBook = false;
    private int timeout = 1800;

    public ConnectTag()
    {
        setTagType("connect");
        // The constructor relies on release to install the attribute defaults.
        release();
    }

    public void release()
    {
        super.release();
        setAttribute("sheet", "0");
        setAttribute("mode", modes[MODE_BATCH]);
        setAttribute("shared", "false");
        // The timeout is in minutes and matches the 1800-second initial field value.
        setAttribute("timeout", "30");
        setAttribute("javascriptexceptions", "true");
    }
    
    /**
    *    Specifies whether JavaScript exception handlers are written out when
    *  running in interactive mode. Defaults to true. This value is ignored
    *  unless the interactive running mode is used.
    */
    public void setJavascriptexceptions(String value)
    {
        setAttribute("javascriptexceptions", value);
    }
    
    /**
    * Specifies the host name or IP address of the machine running the JavaSheet
    * server.
    */
    public void setHost(String value)
    {
        setAttribute("host", value);
    }

    /*
    *   Specifies the port of the JSheet Server. This attribute is optional.
    */
    public void setPort(String value)
    {
        setAttribute("port", value);
    }

    /*
    * Specifies whether the JavaSheet Server load-balancing process should be
    * used. The default value is false. An exception will be thrown if load
    * balancing is used with a shared book.
    */

    public void setLoadbalance(String value)
    {
        setAttribute("loadbalance", value);
    }

    /**
    * Specifies the user name to be used for this session. This attribute is
    * required.
    */
    public void setUser(String value)
    {
        setAttribute("user", value);
    }

    /**
    * Specified the password to be used for this session. This attribute is
    * required.
    */
    public void setPassword(String value)
    {
        setAttribute("password", value);
    }

    /*
    *   Specifies the running mode of the JavaSheetAccess tag. This attribute is
    * optional and defaults to "batch". Acceptable values are batch, interactive
    * and palm.
    */

    public void setMode(String value)
    {
        setAttribute("mode", value);
    }

    public int mode2number(String name)
    {
        int i;
        for(i = modes.length - 1; i > -1 && !name.equals(modes[i]); i--);
        return i;
    }

    public int validateMode(String name)
        throws JSheetTagException
    {
        int number = mode2number(name);
        if(number >= 0 && number <= modes.length)
            return number;
        // For three modes the list reads "batch, interactive, ", and the last mode is passed as a
        // separate argument.
        StringBuffer stringbuffer = new StringBuffer();
        if(modes.length > 2)
        {
            for(int j = 0; j < modes.length - 1; j++)
            {
                stringbuffer.append(modes[j]);
                stringbuffer.append(", ");
            }

        } else
        {
            stringbuffer.append(modes[0]);
        }
        throw new JSheetTagException("UNKNOWN_MODE", new String[] {
            name, stringbuffer.toString(), modes[modes.length - 1]
        }, pageContext.getRequest().getLocale());
    }

    /*
    * Specifies the name of an applet already on the page. If this value is not
    * specified, a copy of the applet will be downloaded to the client
    * browser at runtime. This attribute is not allowed in the batch
    * running mode.
    */
    public void setApplet(String value)
    {
        setAttribute("applet", value);
    }

    /*
    * Specifies whether the book is opened as shared. This defaults to false.
    * If this value is set to "true", a nonempty newbookname must not be
    * missing when templatename is used, and load balancing is not allowed.
    */
    public void setShared(String value)
    {
        setAttribute("shared", value);
    }

    /*
    * Specifies a template name that will be used to create a new book on the JS
    * server. This attribute cannot be combined with the openbookname attribute.
    */
    public void setTemplatename(String value)
    {
        setAttribute("templatename", value);
    }

    /*
    * Specifies the name of the workbook to open on the JS server. This attribute
    * should be used only to connect to an existing workbook if the newbookname
    * attribute and the templatename attribute are not used.
    */
    public void setOpenbookname(String value)
    {
        setAttribute("openbookname", value);
    }

    /**
    * Specifies the name of the workbook to be created on the server. If a
    * template name is specified, the specified workbook name will be used for
    * the newly created workbook and in this case the workbook name is
    * optional.
    */
    public void setNewbookname(String value)
    {
        setAttribute("newbookname", value);
    }

    /*
    * Specifies the amount of time, in minutes, of inactivity after which the
    * session expires. Defaults to 30; a value of 0 drops the client from the
    * session at the end of the tag.
    */
    public void setTimeout(String value)
    {
        setAttribute("timeout", value);
    }

    /*
    * Specifies the URL of the servlet used by the client proxy applet. In the
    * interactive mode without an applet attribute, either this attribute or
    * the matching property must be given.
    */
    public void setServlet(String value)
    {
        setAttribute("servlet", value);
    }

    /*
    * Specifies how often, in seconds, to execute the applets's servlet "ping"
    * command. Requires that the applet attribute is not specified and the
    * running mode is interactive. If specified and is not a nonegative
    * integer the tag will error out. If unspecified, the value defaults to
    * 10 seconds.
    */

    public void setAppletpoll(String value)
    {
        setAttribute("appletpoll", value);
    }

    public int doStartTag()
    {
        JspWriter out = pageContext.getOut();
        try
        {
            // Connect tags cannot be nested.
            if(inConnectTag())
                throw new JSheetTagException("MUST_BE_OUTER_TAG", "connect", pageContext.getRequest().getLocale());
            // The name must be set before readProperties, which builds its property lookups from
            // it and does nothing without it.
            if(getAttribute("name") == null)
                setAttribute("name", getDefaultTagName());
            else
                checkForJavaScriptIdentifier("name");
            processURLAttributes(attributes);
            readProperties();
            checkRequiredAttributes(requiredAttributes);
            checkForBoolean("shared");
            // mode2number returns -1 when the name matches no entry in modes, and that case raises
            // UNKNOWN_MODE.
            mode = validateMode(getAttribute("mode"));
            try
            {
                // The attribute is in minutes and is stored in seconds, so the default "30"
                // becomes 1800. A negative value is routed into the same error as non-numeric
                // text.
                timeout = Integer.parseInt(getAttribute("timeout"));
                if(timeout < 0)
                    throw new NumberFormatException();
                timeout *= 60;
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new JSheetTagException("NONNEGATIVE_INTEGER", "timeout", pageContext.getRequest().getLocale());
            }
            String servlet = getAttribute("servlet");
            String applet = getAttribute("applet");
            if(isBatchMode())
            {
                if(servlet != null || applet != null)
                    throw new JSheetTagException("VALUE_REQUIRES_NEITHER_ATTRIBUTE", new String[] {
                        "mode", "batch", "servlet", "applet"
                    }, pageContext.getRequest().getLocale());
            } else
            if(isInteractiveMode())
            {
                if(applet == null)
                {
                    if(servlet == null)
                    {
                        // Without an applet attribute, the proxy servlet URL must come from the
                        // servlet attribute or the "jsclientproxyservlet" property.
                        if(readProperty(getAttribute("name"), "servlet", "jsclientproxyservlet") == null)
                            throw new JSheetTagException("VALUE_REQUIRES_EITHER_ATTRIBUTE", new String[] {
                                "mode", "interactive", "servlet", "applet"
                            }, pageContext.getRequest().getLocale());
                    }
                    // "10" is applied only when readProperty returns null. Any other value must be
                    // a nonnegative integer.
                    if(readProperty(getAttribute("name"), "appletpoll") == null)
                        setAttribute("appletpoll", "10");
                    else
                        checkForNonNegativeInteger("appletpoll");
                } else
                {
                    checkForJavaScriptIdentifier("applet");
                }
                checkForBoolean("javascriptexceptions");
            }
            try
            {
                setJSClientSession();
                if(isInteractiveMode())
                {
                    Script script = new Script();
                    script.setLanguage("JavaScript");
                    script.setSrc(getJSSupportPath() + "jsheetlib.js");
                    out.println(script.toString());
                    Script registration = new Script();
                    registration.setLanguage("JavaScript");
                    if(applet == null)
                    {
                        out.println(getApplet());
                        // This name must match the applet name set in getApplet.
                        registration.addElement("regList = new RegList(\"JSClientProxy\")");
                    } else
                    {
                        registration.addElement("regList = new RegList(\"" + applet + "\")");
                    }
                    out.println(registration.toString());
                    if(getAttributeAsBoolean("javascriptexceptions"))
                    {
                        Script exceptionHandlers = new Script();
                        exceptionHandlers.setLanguage("JavaScript");
                        exceptionHandlers.addElement("function exceptionThrown(errorText)\n{\nalert(\"An error has occured\\n\" + errorText);\n}");
                        exceptionHandlers.addElement("\n");
                        exceptionHandlers.addElement("function exceptionThrown(errorNum, errorText)\n{\nalert(\"An error has occured\\n\" + errorNum + \" \" + errorText);\n}");
                        out.println(exceptionHandlers.toString());
                    }
                } else
                {
                    handleFormSubmit();
                }
            }
            catch(JSException jsexception)
            {
                throw new JSheetTagException(jsexception);
            }
            return EVAL_BODY_BUFFERED;
        }
        catch(JSheetTagException jsheettagexception)
        {
            // On any tag error the client is disconnected and dropped from the session, so the
            // next request starts a new connection. The body is skipped in both branches.
            try
            {
                displayError(out, jsheettagexception);
                disconnect();
                pageContext.getSession().removeAttribute("jsclient");
                return SKIP_BODY;
            }
            catch(IOException ioexception)
            {
                disconnect();
                pageContext.getSession().removeAttribute("jsclient");
            }
            return SKIP_BODY;
        }
        catch(IOException ioexception) { return EVAL_BODY_BUFFERED; }
    }

    public int doEndTag()
    {
        try
        {
            HttpSession httpsession = pageContext.getSession();
            if(httpsession != null)
            {
                // With a page-supplied applet, the client is not kept in the session past this
                // tag.
                if(getAttribute("applet") != null)
                    httpsession.removeAttribute("jsclient");
                // A timeout of 0 drops the client at the end of the tag. Any other value sets the
                // inactivity limit in seconds for the whole HTTP session.
                if(timeout == 0)
                    httpsession.removeAttribute("jsclient");
                else
                    httpsession.setMaxInactiveInterval(timeout);
            }
        }
        catch(IllegalStateException illegalstateexception) { }
        return EVAL_PAGE;
    }

    protected JSClient getJSClient()
    {
        return jsClient;
    }

    protected boolean isBatchMode()
    {
        return getMode() == MODE_BATCH;
    }

    protected boolean isInteractiveMode()
    {
        return getMode() == MODE_INTERACTIVE;
    }

    protected boolean isPalmMode()
    {
        return getMode() == MODE_PALM;
    }

    protected int getMode()
    {
        return mode;
    }

    protected boolean isNewBook()
    {
        return newBook;
    }

    protected String getDefaultTagName()
    {
        // This produces "tag0", "tag1" and so on. The counter belongs to the instance, and release
        // does not reset it.
        return "tag" + tagCount++;
    }

    protected String getSheet()
    {
        return getAttribute("sheet");
    }

    private void disconnect()
    {
        try
        {
            // Every exception is swallowed, including the one raised when no client exists, so
            // this is safe to call on any error path.
            jsClient.disconnect();
            jsClient = null;
        }
        catch(Exception exception) { }
    }

    protected String getApplet()
    {
        Applet applet = new Applet();
        applet.setName("JSClientProxy");
        applet.setCode("com.drabevan.jsheet.taglib.applets.JSClientProxy");
        try
        {
            // The codebase and archive come from "<name>.applet.codebase" and
            // "<name>.applet.archive" properties, falling back to "." and the bundled jar.
            applet.setCodeBase(properties.getString(getAttribute("name") + ".applet.codebase"));
        }
        catch(MissingResourceException missingresourceexception)
        {
            applet.setCodeBase(".");
        }
        try
        {
            applet.setArchive(properties.getString(getAttribute("name") + ".applet.archive"));
        }
        catch(MissingResourceException missingresourceexception)
        {
            applet.setArchive("JSheetTagLibraryClient.jar");
        }
        applet.addElement((new Param()).setName("servlet").setValue(getAttribute("servlet")));
        applet.addElement((new Param()).setName("poll").setValue(getAttribute("appletpoll")));
        applet.addAttribute("mayscript", "true");
        // The proxy applet is kept invisible at zero size.
        applet.setHeight(0);
        applet.setWidth(0);
        return applet.toString();
    }
    
    /*
    * Writes submitted form fields into cells. Each "__name" parameter holds
    * "type:sheet:cell[:default]"; the value comes from the "name" parameter
    * or the default.
    */
    private void handleFormSubmit()
        throws JSheetTagException, JSException
    {
        // Cells are written only when the request carries "__submitted", and the book is saved
        // only when it also carries "__save".
        if(getURLAttribute("__submitted") == null)
            return;
        ServletRequest request = pageContext.getRequest();
        Enumeration enumeration = request.getParameterNames();
        while(enumeration.hasMoreElements()) 
        {
            String name = (String)enumeration.nextElement();
            if(name.startsWith("__"))
            {
                String spec = request.getParameter(name);
                if(spec == null)
                    continue;
                // StringTokenizer skips empty tokens. "date::B2" yields only two tokens, so it is
                // skipped, and a default value is cut at its first colon.
                StringTokenizer tokens = new StringTokenizer(spec, ":");
                String defaultValue;
                if(tokens.hasMoreTokens())
                {
                    String type = tokens.nextToken();
                    if(tokens.hasMoreTokens())
                    {
                        String sheet = tokens.nextToken();
                        if(tokens.hasMoreTokens())
                        {
                            String cell = tokens.nextToken();
                            defaultValue = null;
                            if(tokens.hasMoreTokens())
                                defaultValue = tokens.nextToken();
                            // "__qty" = "number:Sheet1:B2:0" writes the "qty" parameter into B2 on
                            // Sheet1, or writes "0" when "qty" is absent. When there is neither a
                            // value nor a default, nothing is written.
                            String value = request.getParameter(name.substring(2));
                            if(value == null)
                                value = defaultValue;
                            if(value != null)
                            {
                                if(type.equals("date"))
                                    try
                                    {
                                        Date date;
                                        if(isPalmMode()) {
                                            date = (new SimpleDateFormat("yyyy-MM-dd"))
                                                    .parse(value);
                                        }
                                        else {
                                            date = DateFormat.getDateInstance(
                                                    DateFormat.MEDIUM, request.getLocale())
                                                    .parse(value);
                                        }
                                        // Shifts the parsed local midnight by the zone's raw
                                        // offset, which leaves out daylight saving. At UTC+2,
                                        // midnight on a given day parses as 22:00 UTC the day
                                        // before, and adding 2 hours gives 00:00 UTC of that day.
                                        // The result then goes through jdate2wzdate.
                                        long time = date.getTime() + TimeZone.getDefault().getRawOffset();
                                        value = Long.toString(jsClient
                                                .jdate2wzdate(time));
                                    }
                                    catch(ParseException e) { }
                                setActiveSheet(sheet);
                                jsClient._setCellEntry(new Cell(cell), value);
                            }
                        }
                    }
                }
            }
        }
        if(getURLAttribute("__save") != null)
            jsClient.saveBook();
    }
    protected void setJSClientSession()
        throws JSException, JSheetTagException
    {
        String host = getAttribute("host");
        String user = getAttribute("user");
        String port = getAttribute("port");
        String password = getAttribute("password");
        String openBookName = getAttribute("openbookname");
        String newBookName = getAttribute("newbookname");
        String templateName = getAttribute("templatename");
        String sheet = getAttribute("sheet");
        String shared = getAttribute("shared");
        // Shared maps to 1 and not shared to 2. The rules below compare against 1.
        int shareMode = getAttributeAsBoolean("shared") ? 1 : 2;
        String applet = getAttribute("applet");
        int loadBalanceMode = getAttributeAsBoolean("loadbalance") ? 1 : 2;
        if(port == null)
            port = "";
        // openbookname excludes both newbookname and templatename, and at least one of the three
        // must be given.
        if(openBookName != null && newBookName != null)
            throw new JSheetTagException("MAXIMUM_OF_1_ATTRIBUTE", new String[] {
                "newbookname", "openbookname"
            }, pageContext.getRequest().getLocale());
        if(openBookName != null && templateName != null)
            throw new JSheetTagException("MAXIMUM_OF_1_ATTRIBUTE", new String[] {
                "openbookname", "templatename"
            }, pageContext.getRequest().getLocale());
        if(openBookName == null && templateName == null && newBookName == null)
            throw new JSheetTagException("MISSING_THREE_ATTRIBUTES", new String[] {
                "newbookname", "openbookname", "templatename"
            }, pageContext.getRequest().getLocale());
        // A shared book needs a nonempty newbookname, and when a template is used the newbookname
        // must be present.
        if(shareMode == 1 && newBookName != null && newBookName.equals(""))
            throw new JSheetTagException("UNSPECIFIED_ATTRIBUTE", new String[] {
                "newbookname", "shared", "true"
            }, pageContext.getRequest().getLocale());
        if(shareMode == 1 && newBookName == null && templateName != null)
            throw new JSheetTagException("UNSPECIFIED_ATTRIBUTE", new String[] {
                "openbookname", "shared", "true"
            }, pageContext.getRequest().getLocale());
        if(loadBalanceMode == 1 && shareMode == 1)
            throw new JSheetTagException("INVALID_ATTRIBUTE_COMBINATION", new String[] {
                "loadbalance", "true", "shared", "true"
            }, pageContext.getRequest().getLocale());
        HttpSession httpsession = pageContext.getSession();
        jsClient = (JSClientSession)httpsession.getAttribute("jsclient");
        if(jsClient != null)
        {
            // A session client is reused only when host, port, user, password and mode all match
            // the values recorded when its book was opened. Otherwise it is disconnected and
            // replaced.
            if(jsClient.getAttribute("host").equals(host) && jsClient.getAttribute("port").equals(port) && jsClient.getAttribute("user").equals(user) && jsClient.getAttribute("password").equals(password) && jsClient.getAttribute("mode").equals(String.valueOf(getMode())))
            {
                // Any change to the book attributes closes the open book so a different one is
                // opened below. If the close fails, the whole connection is dropped and rebuilt.
                if(hasParameterChanged((String)jsClient.getAttribute("shared"), shared) || hasParameterChanged((String)jsClient.getAttribute("templatename"), templateName) || hasParameterChanged((String)jsClient.getAttribute("openbookname"), openBookName) || hasParameterChanged((String)jsClient.getAttribute("newbookname"), newBookName))
                    try
                    {
                        jsClient.closeBook();
                    }
                    catch(JSException jsexception)
                    {
                        jsClient.disconnect();
                        jsClient = null;
                    }
            } else
            {
                jsClient.disconnect();
                jsClient = null;
            }
        }
        if(jsClient == null)
        {
            jsClient = new JSClientSession();
            jsClient.setOpenNewBook(false);
            jsClient.setShowInfoDialogs(false);
            jsClient.setConnectAtStartup(false);
            try
            {
                // The port is "" when no port was given. Parsing "" throws, so the client keeps
                // its own port setting, and "" is still what gets stored and compared on the next
                // request.
                jsClient.setPort(Integer.parseInt(port));
            }
            catch(NumberFormatException ex) { }
            jsClient.setLoadbalance(loadBalanceMode == 1);
            jsClient.start(isInteractiveMode() && applet == null);
            jsClient.connect(host, user, password);
            httpsession.setAttribute("jsclient", jsClient);
        }
        if(!jsClient.isBookOpen())
        {
            if(newBookName == null && templateName == null)
            {
                jsClient.openBook(openBookName, shareMode, "");
                newBook = false;
            } else
            if(templateName != null)
            {
                // With a template and no newbookname, an empty name is passed.
                jsClient.newBookFromTemplate(newBookName == null ? "" : newBookName, templateName, "", shareMode);
                newBook = true;
            } else
            {
                jsClient.newBook(newBookName, shareMode);
                newBook = true;
            }
            // These attributes are recorded only after a book is opened. They are what the reuse
            // check above compares against.
            jsClient.setAttribute("host", host);
            jsClient.setAttribute("port", port);
            jsClient.setAttribute("user", user);
            jsClient.setAttribute("password", password);
            jsClient.setAttribute("mode", String.valueOf(getMode()));
            if(sheet != null)
                jsClient.setAttribute("sheet", sheet);
            if(shared != null)
                jsClient.setAttribute("shared", shared);
            if(templateName != null)
                jsClient.setAttribute("templatename", templateName);
            if(newBookName != null)
                jsClient.setAttribute("newbookname", newBookName);
            if(openBookName != null)
                jsClient.setAttribute("openbookname", openBookName);
        }
        // The active sheet is set on every request, including when an existing open book is
        // reused.
        setActiveSheet(sheet);
    }

    private boolean hasParameterChanged(String oldValue, String newValue)
    {
        // null against null counts as unchanged, but null against "" counts as changed.
        if(newValue == null && oldValue == null)
            return false;
        if(newValue == null && oldValue != null || newValue != null && oldValue == null)
            return true;
        if(!oldValue.equals(newValue))
            return true;
        return false;
    }

    private void readProperties()
    {
        readProperty(null, "jssupportpath");
        String name;
        if((name = getAttribute("name")) == null)
            return;
        readProperty(name, "host");
        readProperty(name, "port");
        readProperty(name, "user");
        readProperty(name, "password");
        readProperty(name, "timeout", "sessiontimeout");
    }

}
