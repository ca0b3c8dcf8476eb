/*
 * Supplies HttpURLConnections to the Google HTTP client's javanet transport and picks the proxy
 * for each url from the JVM-wide default ProxySelector. Only the first proxy in the selector's
 * list is used; later entries are never tried.
 */
package com.vallalor.oauth.utils;

import com.google.api.client.http.javanet.ConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens each connection through the proxy that the proxy settings choose for its url.
 */
public class ProxyConnectionFactory implements ConnectionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConnectionFactory.class);

    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(url.toURI());
            // An empty selection keeps NO_PROXY, so the connection goes direct.
            if (!proxies.isEmpty()) {
                proxy = proxies.get(0);
            }
        } catch (URISyntaxException e) {
            // A url that cannot become a URI is reported as IOException, the only checked
            // exception openConnection declares.
            throw new IOException(e);
        }
        LOGGER.debug("Connecting to {} through proxy {}", url.getHost(), proxy);
        // For http and https urls the opened connection is an HttpURLConnection, which is what the
        // cast relies on.
        return (HttpURLConnection) url.openConnection(proxy);
    }
}
