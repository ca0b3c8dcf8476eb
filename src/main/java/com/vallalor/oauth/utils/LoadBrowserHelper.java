/*
 * Opens an authorization URL in the user's browser, choosing a launcher from the os.name property:
 * open on Mac, the AWT Desktop browse action on Windows with explorer as a fallback, and xdg-open
 * on all other systems. The browse methods only build a ProcessBuilder, except on Windows, where
 * the page may be opened directly and null returned. loadAuthBrowserPage then starts the process,
 * reads its merged output to the end and logs it. A failure to start the process propagates as
 * IOException, while errors while reading the output are only logged.
 */
package com.vallalor.oauth.utils;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Class for attempting to launch the browser.
* Various attempts to launch the browser based on the OS.
* */
public class LoadBrowserHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadBrowserHelper.class);

    public static void loadAuthBrowserPage(final AuthorizationCodeRequestUrl authorizationUrl) throws IOException {

        String browseString = authorizationUrl.build();
        loadAuthBrowserPage(browseString);
    }

    public static void loadAuthBrowserPage(String uri) throws IOException {

        ProcessBuilder pb;

        final String os = System.getProperty("os.name");
        if (os.startsWith("Mac")) {
            // Sets the JVM-wide property that selects the JDK's fork-based launch mechanism for
            // the open command started below.
            System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
            LOGGER.debug("Detected Operating system is Mac. Launching using open command.");
            pb = browseMac(uri);
        } else if (os.startsWith("Win")) {
            pb = browseWindows(uri);
        } else {
            pb = browseLinux(uri);
        }

        if (pb != null) {

            // Throws IOException if the command cannot be started, for example when xdg-open is
            // not installed.
            final Process p = pb.start();

            try {
                final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder outputSB = new StringBuilder();
                String line = "";
                // Reads until end of stream, which blocks until the launcher closes its output;
                // stderr is merged in by redirectErrorStream, so only this one stream needs
                // draining.
                while ((line = in.readLine()) != null) {
                    outputSB.append(line);
                    outputSB.append(System.getProperty("line.separator"));
                }

                LOGGER.debug("Final Process output: " + outputSB.toString());

                in.close();

            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        } else {
            // Reached when browseWindows opened the page through Desktop or found browsing
            // unsupported.
            LOGGER.debug("ProcessBuilder not used for Windows");
        }
    }

    public static ProcessBuilder browseLinux(final String browseString) throws IOException {
        LOGGER.info("Sending browser to: " + browseString);
        final ProcessBuilder pb = new ProcessBuilder("xdg-open", browseString);
        pb.redirectErrorStream(true);
        return pb;
    }

    public static ProcessBuilder browseMac(final String browseString) throws IOException {

        LOGGER.info("Sending browser to: " + browseString);
        final ProcessBuilder pb = new ProcessBuilder("open", browseString);
        pb.redirectErrorStream(true);
        return pb;
    }

    public static ProcessBuilder browseWindows(final String browseString) throws IOException {

        LOGGER.debug("Is desktop supported? " + Desktop.isDesktopSupported());

        ProcessBuilder pb = null;
        // When the Desktop API is present, explorer is used only if browse throws IOException.
        if (Desktop.isDesktopSupported()) {
            final Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                LOGGER.info("Browsing is available.");
                try {
                    LOGGER.info("Sending browser to: " + browseString);
                    // URI.create throws IllegalArgumentException for a malformed string, which
                    // this catch does not handle.
                    desktop.browse(URI.create(browseString));
                } catch (IOException ioe){
                    LOGGER.error("Desktop functionality is not supported, trying to use 'explorer' command. ", ioe);

                    // Fall back to launching through explorer.
                    pb = new ProcessBuilder("explorer", browseString);
                    pb.redirectErrorStream(true);
                }
            } else {
                // Nothing is launched in this case, and null is returned.
                LOGGER.info("Browser is not available");
            }
        }
        else{
            LOGGER.error("Desktop functionality is not supported, trying to use 'explorer' command.");

            // Fall back to launching through explorer.
            pb = new ProcessBuilder("explorer", browseString);
            pb.redirectErrorStream(true);
        }

        return pb;
    }
}
