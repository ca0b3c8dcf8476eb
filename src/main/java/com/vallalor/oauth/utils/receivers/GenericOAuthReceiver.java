package com.vallalor.oauth.utils.receivers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A loopback HTTP server that receives the redirect of an OAuth sign-in in the browser and hands its
 * query parameters (code, state, error) to whoever waits for them.
 */
public abstract class GenericOAuthReceiver {

    protected static final Logger LOGGER = LoggerFactory.getLogger(GenericOAuthReceiver.class);

    private static final String LANDING_HTML = "<html><head><title>OAuth</title></head><body>"
            + "Authentication complete. You can close this window and return to the application.</body></html>";

    protected HttpServer m_server;
    protected CompletableFuture<Map<String, String>> m_future;
    protected final String m_host;
    protected int m_port;
    protected String m_callbackPath = "/Callback";

    public GenericOAuthReceiver(String host) {
        this(host, -1);
    }

    /**
     * @param port the port to listen on; -1 for a free one
     */
    public GenericOAuthReceiver(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public abstract void startServer() throws IOException;

    public void setCallbackPath(String callbackPath) {
        m_callbackPath = callbackPath;
    }

    public int getPort() {
        return m_port;
    }

    /**
     * @return the redirect uri that leads the browser back to this receiver (once started)
     */
    public String getRedirectUri() {
        return "http://" + m_host + ":" + m_port + m_callbackPath;
    }

    /**
     * Waits for the browser's redirect.
     *
     * @return its query parameters: code, state and error
     * @throws IOException when none came in time
     */
    public Map<String, String> waitForResult(long timeout, TimeUnit unit) throws IOException {
        try {
            return m_future.get(timeout, unit);
        } catch (TimeoutException e) {
            throw new IOException("No authorization response was received in time.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
    }

    public void stopServer() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
        if (m_future != null) {
            m_future.cancel(true);
        }
    }

    protected static int findOpenPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Base of the handlers that read the redirect and answer the browser with a landing page.
     */
    public abstract static class GenericCallbackHandler implements HttpHandler {

        protected Map<String, String> queryToMap(String query) {
            Map<String, String> result = new HashMap<>();
            if (query == null) {
                return result;
            }
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            return result;
        }

        protected void writeLandingHtml(HttpExchange httpExchange, Headers respHeaders) throws IOException {
            byte[] body = LANDING_HTML.getBytes(StandardCharsets.UTF_8);
            respHeaders.add("Content-Type", "text/html; charset=UTF-8");
            httpExchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = httpExchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
