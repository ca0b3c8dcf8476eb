package com.vallalor.oauth.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth boundary: helper for checking the configured OAuth client type
 */
public class OAuthServiceAppConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceAppConfig.class);

    /**
     * Checks if the client is one of the server clients
     *
     * @param client oauth.config client
     * @return true if the client is one of the server clients
     */
    public static boolean isServer(String client) {
        if (client == null) {
            String msg = "OAuth-client cannot be passed in as null.";
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return client.equals("server") ||
                client.equals("server-custom") ||
                client.equals("public-server");
    }

    public static boolean isServerCustom(String client) {
        if (client == null) {
            String msg = "OAuth-client cannot be passed in as null.";
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return client.equals("server-custom");
    }

    public static boolean isDesktop(String client) {
        if (client == null) {
            throw new IllegalArgumentException("OAuth-client cannot be passed in as null.");
        }
        return client.equals("desktop");
    }

}
