/*
 * Authorization code receiver restricted to the ports of the "desktop" redirect URIs registered in
 * the OAuth config. The ports are collected once in the constructor. startServer then tries them
 * in order and keeps the first one on which the parent start succeeds.
 */
package com.vallalor.oauth.utils.receivers;

import com.vallalor.oauth.interfaces.IOAuthConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FixedPortsAuthenticationCodeReceiver extends AuthenticationCodeReceiver {
    private List<Integer> m_availablePorts;

    public FixedPortsAuthenticationCodeReceiver(String host, String callbackPath, IOAuthConfig oauthConfig) {
        super(host);
        this.setCallbackPath(callbackPath);
        m_availablePorts = getAvailablePorts(oauthConfig.getRedirectUris("desktop"));
    }

    public FixedPortsAuthenticationCodeReceiver(String host, int port, String callbackPath, IOAuthConfig oauthConfig) {
        super(host, port);
        this.setCallbackPath(callbackPath);
        m_availablePorts = getAvailablePorts(oauthConfig.getRedirectUris("desktop"));
    }

    private List<Integer> getAvailablePorts(String[] redirectUris) {
        List<Integer> ports = new ArrayList<>();
        for (String uri : redirectUris) {
            try {
                URL url = new URL(uri);
                ports.add(url.getPort());
            } catch (MalformedURLException e) {
                LOGGER.error(String.format("Unable to access URL: %s", uri));
            }
        }

        return ports;
    }

    @Override
    public void startServer() throws IOException {
        boolean portFound = false;
        // Each candidate replaces the port passed to the constructor. An empty list goes straight
        // to the IOException below.
        for (int port : m_availablePorts) {
            try {
                this.m_port = port;
                super.startServer();
                portFound = true;
            } catch (IOException e) {
                LOGGER.error("Failed to start code receiver on port: " + port + " . Try another default port", e);
                continue;
            }
            // Reached only after a successful start, so later ports are not tried.
            break;
        }
        if (!portFound) {
            LOGGER.error("Error starting code receiver on an available port.");
            throw new IOException("Error starting code receiver on an available port.");
        }
    }
}
