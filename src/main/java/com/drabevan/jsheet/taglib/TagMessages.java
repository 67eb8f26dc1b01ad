package com.drabevan.jsheet.taglib;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * JSP messages accessor class.
 */
public final class TagMessages
{
    /**
     *  Represents the messages from the resource bundle named "JspMessages".
     */
    private ResourceBundle resource = null;

    /**
     * This constructor method initializes the resource bundle instance for
     * the specified locale.
     *
     * @param locale The locale.
     */
    public TagMessages(Locale locale)
    {
        // get the resource bundle (The required messages)
        try
        {
            // try to open the resource bundle file from the class path
            resource = ResourceBundle.getBundle("JspMessages", locale);
        }
        catch (MissingResourceException me)
        {
            // try to open the resource bundle file in the package
            // <code>com.drabevan.jsheet.taglib</code>
            try
            {
                // This is a fallback to the copy next to this package. If it is also missing,
                // resource stays null and getMessage reports it.
                resource =
                        ResourceBundle.getBundle("com.drabevan.jsheet.taglib.JspMessages", locale);
            }
            catch (MissingResourceException me2)
            {
                // no message file: getMessage says so
            }
        }
    }

    /**
     * Gets the message string corresponding to the key from the
     * resource bundle.
     *
     * @param key The name of the message.
     * @return The message string.
     */
    String getMessage(String key)
    {
        // The returned text contains HTML entities, so it is meant for HTML output, not plain
        // text.
        if (this.resource == null)
            return "Unable to find the message file &quot;JspMessages&quot;.";
        // Checking containsKey first avoids the MissingResourceException that getString throws for
        // an unknown key.
        String s = this.resource.containsKey(key) ? this.resource.getString(key) : null;
        if (s == null)
            return "Unable to find the specified message &quot;" +
                    key + "&quot;.";
        return s;
    }

    /**
     * Gets the message string corresponding to the key from the
     * resource bundle and formats it using the arguments specified.
     *
     * @param key The key identifying the requested string in the
     * message resource file.
     * @param args An <code>Object</code> array containing parameters
     * to be inserted into the formatted string as replacements.
     *
     * @return The formatted message string.
     */
    String getMessage(String key, Object[] args)
    {
        if (this.resource == null)
            return "Unable to find the message file &quot;JspMessages&quot;.";
        String s = this.resource.containsKey(key) ? this.resource.getString(key) : null;
        if (s == null)
            return "Unable to find the specified message &quot;" +
                    key + "&quot;.";
        // MessageFormat replaces {0}, {1}, and so on with args. Single quotes in the bundle text
        // act as quoting, so a literal quote must be written twice.
        return MessageFormat.format(s, args);
    }
}
