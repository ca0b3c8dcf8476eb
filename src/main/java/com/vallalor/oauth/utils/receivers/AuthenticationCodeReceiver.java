/*
 * Runs a local HTTP server that waits for the OAuth authorization redirect and passes its query
 * parameters to the CompletableFuture held by GenericOAuthReceiver. startServer binds to the host
 * and the configured port, or to the port from findOpenPort when that port is -1. It then
 * registers the callback handler at the callback path. The handler answers the browser with the
 * landing page, closes the exchange, and completes the future with code, state, error and, when
 * present, iss.
 */
package com.vallalor.oauth.utils.receivers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class AuthenticationCodeReceiver extends GenericOAuthReceiver {

    public AuthenticationCodeReceiver() {
        super("localhost");
    }

    public AuthenticationCodeReceiver(String host) {
        super(host, -1);
    }

    public AuthenticationCodeReceiver(String host, int port) {
        super(host, port);
    }

    public AuthenticationCodeReceiver(String host, int port, String callbackPath) {
        super(host, port);
        this.setCallbackPath(callbackPath);
    }

    @Override
    public void startServer() throws IOException {
        // A backlog of 0 lets the system choose its default. A fresh future is created on each
        // start, so an earlier completed result is never reused.
        this.m_server = HttpServer
                .create(new InetSocketAddress(this.m_host, this.m_port != -1 ? this.m_port : findOpenPort()), 0);
        this.m_future = new CompletableFuture<>();

        final HttpContext context = this.m_server.createContext(this.m_callbackPath);
        context.setHandler(new AuthenticationCodeCallbackHandler());
        // A null executor makes HttpServer run handlers on its own dispatcher thread.
        this.m_server.setExecutor(null);

        try {
            this.m_server.start();
            // Read back after start so m_port holds the port actually bound.
            this.m_port = this.m_server.getAddress().getPort();
        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    class AuthenticationCodeCallbackHandler extends GenericOAuthReceiver.GenericCallbackHandler {
        AuthenticationCodeCallbackHandler() {
            super();
        }

        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            // HttpServer contexts match by path prefix, so deeper paths reach this handler too.
            // Those requests are dropped without a response and leave the future pending.
            if (!AuthenticationCodeReceiver.this.m_callbackPath.equals(httpExchange.getRequestURI().getPath())) {
                return;
            }
            Map<String, String> params = queryToMap(httpExchange.getRequestURI().getQuery());

            Headers respHeaders = httpExchange.getResponseHeaders();

            writeLandingHtml(httpExchange, respHeaders);
            httpExchange.close();

            // The keys code, state and error are always present, with null values for parameters
            // the redirect lacked.
            Map<String, String> results = new HashMap<>();
            results.put("code", params.get("code"));
            results.put("state", params.get("state"));
            results.put("error", params.get("error"));
            if (params.containsKey("iss")) {
                results.put("iss", params.get("iss"));
            }

            AuthenticationCodeReceiver.this.m_future.complete(results);
        }
    }
}
