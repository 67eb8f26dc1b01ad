package com.drabevan.jsheet.taglib;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Checks the controller/servlet/jsp environment to determine possible
 * problems.
 * 
 */

public final class EnvironmentCheck {

    // ----------------------------------------------------- Instance Variables

    /** The full serverInfo string */
    private String serverInfo;

    /** The Servlet container name */
    private String serverName;

    /** The Servlet Service version */
    private String serverVersion;

    /** Whether or not there is a warning message */
    private boolean hasWarning;

    /** The warning message */
    private String warningMsg;

    /** Default constructor */
    public EnvironmentCheck() {
        // A warning is reported only after setServerInfo has parsed a server string.
        this.serverInfo = null;
        this.serverName = null;
        this.serverVersion = null;
        this.hasWarning = false;
    }

    /**
     * Constructs this class with the serverInfo.
     *
     * @param serverInfo The serverInfo from a ServletContext
     */
    public EnvironmentCheck(String serverInfo) {

        this.setServerInfo(serverInfo);
    }

    /**
     * Sets the serverInfo string and parses for information.
     *
     * @param serverInfo The serverInfo from a ServletContext
     */
    public void setServerInfo(String serverInfo) {
        
        this.serverInfo = serverInfo;

        try {
            this.hasWarning = false;
            this.warningMsg = null;

            // The server string is split on "/". "Apache Tomcat/4.1" gives the name "Apache
            // Tomcat" and the version "4.1". Any text after a second "/" is ignored.
            StringTokenizer st = new StringTokenizer(serverInfo, "/");
            serverName = st.nextToken();
            // Without a "/" this call throws, and the handler below clears both name and version.
            serverVersion = st.nextToken();

            // Tomcat with a Java 1.3 VM:
            if (
                this.getJavaVersion().startsWith("1.3") &&
                this.getServerName().indexOf("Tomcat") > -1) {

                // The warning applies only when the Java version starts with "1.3" and the server
                // name contains "Tomcat".
                this.hasWarning = true;
                this.warningMsg = "There is a known problem with the current " +
                    "Java/Servlet/JSP environment and parsing the Java " +
                    "Server Pages with certain attributes.";
            }

        } catch (NoSuchElementException e) {

            // Couldn't parse for name or version info, so nullify
            this.serverName = this.serverVersion = null;
            // warningMsg is already null here, because it was reset before parsing.
            this.hasWarning = false;
        }
    }

    /** @return The serverInfo from the ServletContext */
    public String getServerInfo() {

        return this.serverInfo;
    }

    /** @return The servlet name */
    public String getServerName() {

        return this.serverName;
    }

    /** @return The servlet version, null if not specified */
    public String getServerVersion() {

        return this.serverVersion;
    }

    /** @return The Java version number */
    public String getJavaVersion() {

        return System.getProperty("java.version");
    }

    /** @return The Java vendor */
    public String getJavaVendor() {

        return System.getProperty("java.vendor");
    }

    /** @return The operating system name */
    public String getOSName() {

        return System.getProperty("os.name");
    }

    /** @return The warning message, null if there is none */
    public String getWarning() {

        return this.warningMsg;
    }

    /** @return If there is a warning for the server */
    public boolean hasWarning() {

        return this.hasWarning;
    }   
}
