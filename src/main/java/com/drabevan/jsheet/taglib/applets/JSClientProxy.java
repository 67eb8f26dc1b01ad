package com.drabevan.jsheet.taglib.applets;

import com.drabevan.jwc.jsheet.Cell;
import com.drabevan.jwc.jsheet.JSException;
import com.drabevan.jwc.jsheet.SheetEvent;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * <code>JSClientProxy</code> is the invisible applet of the interactive mode.
 * It forwards the page's calls to the JSClientSession kept in the HTTP
 * session through the JSClientProxy servlet, and polls that servlet for
 * changed cells so that jsheetlib.js can refresh the page's controls.
 * <p>Parameters: <code>servlet</code>, the proxy servlet's URL (relative to
 * the document base), and <code>poll</code>, the polling interval in seconds
 * (default 10; 0 turns polling off).</p>
 * <p>A request is one object stream: the method name, the number of
 * arguments and the arguments. The answer is the serialized return value or
 * Throwable; for "getEvents" it is an object stream of (event name, event)
 * pairs, possibly empty.</p>
 */
public class JSClientProxy extends Applet {

    /** Polling interval, in seconds, used when "poll" is missing or invalid. */
    public static final int DEFAULT_POLL = 10;

    private URL servlet = null;
    private int poll = DEFAULT_POLL;
    private JSObject window = null;
    /**
     * Volatile because stop() clears it on the applet's thread while the poller reads it without
     * the lock to learn that it should end.
     */
    private volatile Thread poller = null;

    /**
     * Reads the "servlet" and "poll" parameters and looks up the page window.
     */
    public void init() {
        // Looked up first so that a bad servlet parameter below can already be reported to the
        // page.
        window = findWindow();
        poll = DEFAULT_POLL;
        try {
            // A missing parameter makes trim() throw, and the catch keeps the default. A negative
            // value is ignored the same way.
            int value = Integer.parseInt(getParameter("poll").trim());
            if (value >= 0) {
                poll = value;
            }
        } catch (Exception e) {
            // missing or not a number: keep the default
        }
        servlet = null;
        String spec = getParameter("servlet");
        if (spec != null) {
            try {
                // The URL is resolved against the page. On failure the field stays null, and every
                // later call fails in post().
                servlet = new URL(getDocumentBase(), spec.trim());
            } catch (Exception e) {
                exceptionThrown(e);
            }
        }
    }

    /**
     * Starts the daemon thread that polls for changed cells, unless "poll" is 0.
     */
    public synchronized void start() {
        // The null check keeps a repeated start() from launching a second poller.
        if (poll > 0 && poller == null) {
            poller = new Thread(new Runnable() {
                public void run() {
                    pollChanges();
                }
            }, "JSClientProxy poller");
            // A daemon thread, so a poller still sleeping does not keep the JVM alive.
            poller.setDaemon(true);
            poller.start();
        }
    }

    /**
     * Stops polling.
     */
    public synchronized void stop() {
        // Clearing the field is what ends the loop. The interrupt only cuts short its sleep.
        Thread thread = poller;
        poller = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Calls a method of the JSClientSession through the servlet. The servlet
     * looks the method up by the runtime classes of the arguments, so they
     * must be of the parameter types (Cell, String, ...; Integer for int,
     * Short for short), and it answers only the methods that it lists.
     *
     * @param method the name of the JSClientSession method
     * @param args   the arguments, or null for none
     * @return the value the method returned
     * @throws Exception the exception the call threw, or a transport error
     */
    public Object invoke(String method, Object[] args) throws Exception {
        ObjectInputStream in = new ObjectInputStream(
            new ByteArrayInputStream(post(method, args)));
        Object result;
        try {
            result = in.readObject();
        } finally {
            in.close();
        }
        // A Throwable answer is rethrown here, so only a normal return value reaches the caller.
        throwIfFailed(result);
        return result;
    }

    /**
     * Fetches the events queued by the JSClientSession since the last call.
     *
     * @return the SheetEvents named "cellValueUpdated", in order
     * @throws Exception if the servlet answered with an error
     */
    public Vector getChangedCells() throws Exception {
        ByteArrayInputStream bytes = new ByteArrayInputStream(post("getEvents", null));
        Vector changed = new Vector();
        ObjectInputStream in = null;
        try {
            // For a ByteArrayInputStream, available() is exactly the number of bytes left, so the
            // loop ends at the end of the answer.
            while (bytes.available() > 0) {
                // events queued while the last answer was sent start a new stream
                if (in == null || startsStream(bytes)) {
                    in = new ObjectInputStream(bytes);
                    // Re-checks the bytes left, so an answer holding only a header gives an empty
                    // list.
                    continue;
                }
                Object name = in.readObject();
                // A Throwable where a name belongs ends the whole fetch with that error.
                throwIfFailed(name);
                Object event;
                try {
                    event = in.readObject();
                } catch (ClassNotFoundException e) {
                    continue; // an event class the applet lacks: the stream is past it
                }
                // Events of other names are read and dropped.
                if ("cellValueUpdated".equals(name) && event instanceof SheetEvent) {
                    changed.addElement(event);
                }
            }
        } catch (EOFException e) {
            // a truncated stream ends the list
        }
        return changed;
    }

    /**
     * Reads a cell for the page.
     *
     * @param entry true for the cell's entry, false for its displayed text
     * @return the cell's text, or null if the call failed (and was reported)
     */
    public String getCell(int sheet, int row, int col, boolean entry) {
        try {
            Object value = invoke(entry ? "_getCellEntry" : "_getCellDisplay",
                new Object[] {new Cell(row, col, (short) sheet)});
            return value == null ? null : value.toString();
        } catch (Exception e) {
            exceptionThrown(e);
            return null;
        }
    }

    /**
     * Writes an entry into a cell for the page; failures are reported.
     */
    public void setCell(int sheet, int row, int col, String value) {
        try {
            invoke("_setCellEntry", new Object[] {new Cell(row, col, (short) sheet), value});
        } catch (Exception e) {
            exceptionThrown(e);
        }
    }

    /**
     * Saves the book for the page; failures are reported.
     */
    public void saveBook() {
        try {
            // Sends zero arguments, the same as passing null.
            invoke("saveBook", new Object[0]);
        } catch (Exception e) {
            exceptionThrown(e);
        }
    }

    /**
     * Calls a function of the page; does nothing when there is no page.
     *
     * @param function the name of a global JavaScript function
     * @param args     its arguments
     */
    protected void callPage(String function, Object[] args) {
        if (window == null) {
            return;
        }
        try {
            window.call(function, args);
        } catch (Exception e) {
            // The error goes only to the console, since reporting it through exceptionThrown would
            // call the page again.
            System.err.println("JSClientProxy: " + function + ": " + e);
        }
    }

    /**
     * Reports an error to the page's exceptionThrown(errorNumber, message).
     */
    protected void exceptionThrown(Throwable t) {
        // Errors that are not a JSException go out as number 0 with their full toString(), class
        // name included.
        int number = 0;
        String message = t.toString();
        if (t instanceof JSException) {
            number = ((JSException) t).getErrorNumber();
            message = t.getMessage();
        }
        callPage("exceptionThrown", new Object[] {Integer.valueOf(number), message});
    }

    /**
     * Sends one request to the servlet and returns the bytes of its answer.
     */
    private byte[] post(String method, Object[] args) throws IOException {
        if (servlet == null) {
            throw new IOException("JSClientProxy: no servlet URL");
        }
        if (args == null) {
            args = new Object[0];
        }
        HttpURLConnection conn = (HttpURLConnection) servlet.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Without caching, two identical getEvents posts both reach the servlet.
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        // The request follows the class comment's layout: the method name, then the count, then
        // each argument as an object.
        ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
        try {
            out.writeObject(method);
            out.writeInt(args.length);
            for (int i = 0; i < args.length; i++) {
                out.writeObject(args[i]);
            }
        } finally {
            // Closing the output sends the body before the answer is read.
            out.close();
        }
        // The whole answer is buffered so that getChangedCells can look ahead for stream headers
        // with mark and reset.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return answer.toByteArray();
    }

    /**
     * Throws the object if the servlet answered with a Throwable.
     */
    private static void throwIfFailed(Object result) throws Exception {
        // An Exception is rethrown unchanged, so callers can catch JSException or
        // NoSuchMethodException. Any other Throwable is wrapped.
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        if (result instanceof Throwable) {
            throw new Exception((Throwable) result);
        }
    }

    /**
     * @return true if the next bytes are an object stream header
     */
    private static boolean startsStream(ByteArrayInputStream bytes) {
        // 0xAC 0xED are the first bytes of ObjectStreamConstants.STREAM_MAGIC, which every
        // ObjectOutputStream writes. Reset leaves the header for ObjectInputStream to read.
        bytes.mark(2);
        boolean header = bytes.read() == 0xAC && bytes.read() == 0xED;
        bytes.reset();
        return header;
    }

    /**
     * @return the page window, or null when there is none (no browser)
     */
    private JSObject findWindow() {
        try {
            // JSObject.getWindow(Applet) is gone from the JDK 9+ API
            Method getWindow = JSObject.class.getMethod("getWindow", new Class[] {Applet.class});
            return (JSObject) getWindow.invoke(null, new Object[] {this});
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The poller's loop: passes every changed cell to the page's
     * cellChanged(sheet, row, col). An error is reported once, and again only
     * after a poll succeeded or the error changed.
     */
    private void pollChanges() {
        // Each thread compares itself with poller, so a thread left over after stop() and start()
        // ends while its successor runs.
        Thread me = Thread.currentThread();
        String lastError = null;
        while (poller == me) {
            try {
                // The first fetch comes only after one interval. poll is in seconds, so 10 gives
                // 10000 ms, computed as a long.
                Thread.sleep(poll * 1000L);
                Vector changed = getChangedCells();
                lastError = null;
                // Checking poller here stops passing cells to the page once stop() is called in
                // the middle of a batch.
                for (int i = 0; poller == me && i < changed.size(); i++) {
                    SheetEvent event = (SheetEvent) changed.elementAt(i);
                    Cell cell = event.getCell();
                    callPage("cellChanged", new Object[] {Integer.valueOf(event.getSheet()),
                        Integer.valueOf(cell.row), Integer.valueOf(cell.col)});
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Errors after stop() are dropped, and the same message repeated is reported only
                // once.
                if (poller == me && !e.toString().equals(lastError)) {
                    lastError = e.toString();
                    exceptionThrown(e);
                }
            }
        }
    }
}
