package com.drabevan.jsheet.taglib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The named SQL queries, read from an XML file:
 * <pre>
 * &lt;queries&gt;
 *   &lt;database name="DB"&gt;&lt;query name="NAME"&gt;SQL&lt;/query&gt;&lt;/database&gt;
 * &lt;/queries&gt;
 * </pre>
 */
public final class Queries {

    /** Queries by "database/name". */
    private Hashtable queries = new Hashtable();

    /**
     * @param in the XML file; null or unreadable gives no queries
     */
    public Queries(InputStream in) {
        // A null stream returns before the try, so the finally below never closes anything that
        // was not given.
        if (in == null)
            return;
        try {
            // Every query element in the document is taken, at any depth, and its parent element
            // supplies the database name.
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("query");
            for (int i = 0; i < list.getLength(); i++) {
                Element query = (Element) list.item(i);
                String db = ((Element) query.getParentNode()).getAttribute("name");
                // A later query with the same database and name replaces the earlier one. The SQL
                // loses its surrounding whitespace.
                queries.put(db + "/" + query.getAttribute("name"), query.getTextContent().trim());
            }
        } catch (Exception e) {
            // an unreadable file names no queries
        } finally {
            // The stream is closed even when parsing failed, so the caller must not reuse it.
            try {
                in.close();
            } catch (IOException e) {
                // the queries are read
            }
        }
    }

    /**
     * @return the SQL of the query, or null when it is unknown
     */
    public String getQuery(String dbName, String queryName) {
        // The key has the same "database/name" form that the constructor builds.
        return (String) queries.get(dbName + "/" + queryName);
    }
}
