/*
 * Starts the web app once in an embedded Jetty server on a free port. It serves pages from the
 * main, applet and test web folders and works against a throwaway copy of the books. Browser sends
 * each request through HttpURLConnection, stores the session cookie from Set-Cookie and sends it
 * back, so one Browser is one session. start must run before url or any Browser call, because both
 * read the started server's port.
 */
package com.drabevan.jsheet.taglib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web app in embedded Jetty, with the test pages of src/test/webapp and
 * the stand-in server's books copied to a fresh folder; and a browser that
 * keeps its session cookie.
 */
public class WebApp {

    private static Server server;
    public static File books;

    /**
     * Starts the web app once for all tests.
     */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        // A new temp folder for each run keeps saved books from touching stubs/books or the
        // results of earlier runs.
        books = Files.createTempDirectory("books").toFile();
        Files.copy(new File("stubs/books/example.xls").toPath(), new File(books, "example.xls").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        // Set before the server starts, so the web app sees the folder when it loads.
        System.setProperty("jsheet.server.books", books.getPath());
        // Port 0 lets the system choose a free port, which url reads back.
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        // A path is looked up in these folders in order, and the first folder that has it serves
        // it.
        context.setBaseResource(new ResourceCollection(new String[] {
            "src/main/webapp", "target/applet", "src/test/webapp"}));
        context.setConfigurations(new Configuration[] {new AnnotationConfiguration(),
            new WebInfConfiguration(), new WebXmlConfiguration(), new JettyWebXmlConfiguration()});
        // Loads classes from the test classpath first, so the pages and the tests share the same
        // classes and static state.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
    }

    public static String url(String path) {
        return "http://localhost:" + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0])
            .getLocalPort() + path;
    }

    /**
     * A browser: it keeps the session cookie between requests.
     */
    public static class Browser {

        public String cookie;

        public String get(String path) throws Exception {
            return new String(request(path, null), "UTF-8");
        }

        /**
         * @param form name, value, name, value...
         */
        public String post(String path, String... form) throws Exception {
            // Names go in as given and values are URL-encoded, with pairs joined by &, so ("qty",
            // "1 2") gives qty=1+2; form must hold an even number of entries.
            StringBuffer body = new StringBuffer();
            for (int i = 0; i < form.length; i += 2)
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            return new String(request(path, body.toString()), "UTF-8");
        }

        /**
         * One request, with this browser's cookie only (the applets' cookie
         * handler is put aside meanwhile).
         */
        public byte[] request(String path, String body) throws Exception {
            java.net.CookieHandler applets = java.net.CookieHandler.getDefault();
            // With no default handler, HttpURLConnection neither adds nor stores cookies itself;
            // the finally block puts the previous handler back even when the request fails.
            java.net.CookieHandler.setDefault(null);
            try {
                return send(path, body);
            } finally {
                java.net.CookieHandler.setDefault(applets);
            }
        }

        private byte[] send(String path, String body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
            // Fixes the locale the pages see, so dates and numbers come out in the formats the
            // tests look for.
            c.setRequestProperty("Accept-Language", "en-US");
            if (cookie != null)
                c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Keeps only name=value, the part before the first semicolon, and sends it back on
            // later requests.
            String set = c.getHeaderField("Set-Cookie");
            if (set != null)
                cookie = set.substring(0, set.indexOf(';'));
            // Error responses are read from the error stream, so a page with status 400 or above
            // still comes back; the loop stops at a null stream or at the end of the data.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0;)
                bytes.write(buf, 0, n);
            return bytes.toByteArray();
        }
    }
}
