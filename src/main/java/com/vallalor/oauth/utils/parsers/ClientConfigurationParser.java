/*
 * Resolves the client id, client secret, redirect URI and scopes for an OAuth request from the
 * caller's connection attributes, falling back to the IOAuthConfig when an attribute is blank.
 * Each method uses the "oauth-client" attribute as the entity key for the config lookups. For the
 * id, secret and redirect URI, the attribute is also ignored whenever MockOAuthConfigHelper
 * reports the mock testing server, so the config value wins. The methods are static and keep no
 * state.
 */
package com.vallalor.oauth.utils.parsers;

import com.vallalor.oauth.configs.mockauthorizationserver.MockOAuthConfigHelper;
import com.vallalor.oauth.interfaces.IOAuthConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides rules for getting the client configuration after considering the
 * provided connection attributes overrides.
 */
public class ClientConfigurationParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationParser.class);

    public static String getClientSecret(Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig) {
        String oauthEntity = providedConnectionAttrs.get("oauth-client");
        String clientSecret = providedConnectionAttrs.get("CLIENTSECRET");

        // Blank covers null, empty and whitespace-only values. The config's secret can itself be
        // blank, and that is only logged, not rejected.
        if (Strings.isBlank(clientSecret) || MockOAuthConfigHelper.isUsingMockTestingServer(oauthConfig)) {
            clientSecret = oauthConfig.getClientSecret(oauthEntity);
            LOGGER.info("No client secret is passed into oauth service, get it from oauth config. Client " +
                    "secret is Empty? {}", StringUtils.isBlank(clientSecret));
            return clientSecret;
        }

        LOGGER.info("Get client secret from provided connection attributes. Client secret is Empty? {}",
                StringUtils.isBlank(clientSecret));
        return clientSecret;
    }

    public static String getClientId(Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig) {
        LOGGER.debug("Detected we are not going to be using the override value from the config.");
        String oauthEntity = providedConnectionAttrs.get("oauth-client");
        String clientId = providedConnectionAttrs.get("CLIENTID");

        if (Strings.isBlank(clientId) || MockOAuthConfigHelper.isUsingMockTestingServer(oauthConfig)) {
            clientId = oauthConfig.getClientID(oauthEntity);
            LOGGER.info("No client id is passed into oauth service, get it from oauth config. Client id = {}", clientId);
            return clientId;
        }

        LOGGER.info("Get client id from provided connection attributes. Client id = {}", clientId);
        return clientId;
    }

    public static String getRedirectUri(Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig) {
        String oauthEntity = providedConnectionAttrs.get("oauth-client");
        String redirectUri = providedConnectionAttrs.get("REDIRECT_URI");

        if (Strings.isBlank(redirectUri) || MockOAuthConfigHelper.isUsingMockTestingServer(oauthConfig)) {
            LOGGER.info("No redirect url is passed into oauth service get it from oauth config.");
            // A null array from the config yields null. Otherwise only the first registered URI is
            // used, and an empty array throws ArrayIndexOutOfBoundsException.
            if (oauthConfig.getRedirectUris(oauthEntity) == null) {
                LOGGER.info("The oauth config does not register any redirect url for " + oauthEntity);
                return null;
            }
            return oauthConfig.getRedirectUris(oauthEntity)[0];
        }

        LOGGER.info("Get redirect url from provided connection attributes.");
        return redirectUri;
    }


    /*
    * 1. Scopes passed as part of the connection attributes are used as given.
    * 2. Otherwise the scopes are fetched from the OAuth config.
    * For "cdata_sharepoint" connections, an "AllSites.Manage" scope for the server host
    * is added to the scopes from the config.
    * */
    public static List<String> getScopes(Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig)
            throws MalformedURLException {
        String oauthScopes = providedConnectionAttrs.get("oauth-scopes");
        // Non-blank scopes from the attributes are used even with the mock testing server, unlike
        // the other getters.
        if (Strings.isBlank(oauthScopes)) {
            LOGGER.info("No scopes passed into the oauth request, will retrieve scopes from the oauth config.");
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
            // add below would throw UnsupportedOperationException.
            List<String> oauthScopesFromConfig = new ArrayList<>(Arrays.asList(oauthConfig.getScopes()));
            if ("cdata_sharepoint".equals(providedConnectionAttrs.get("class"))) {
                String server = providedConnectionAttrs.get("server");
                if (!Strings.isBlank(server)) {
                    URL serverUrl = new URL(server);
                    String oauthScopeFromServer = String.format("%s://%s/%s",
                            serverUrl.getProtocol(), serverUrl.getHost(), "AllSites.Manage");
                    oauthScopesFromConfig.add(oauthScopeFromServer);
                }
            }
            LOGGER.info("Using scopes that were retrieved from oauth config: " + oauthScopesFromConfig);
            return oauthScopesFromConfig;
        }
        LOGGER.info("Using scopes that were passed into the connection request: " + oauthScopes);
        // Example: " a, b ,c" gives ["a", "b", "c"]. Inner empty entries are kept ("a,,b" gives
        // "a", "", "b"), while trailing empty ones are dropped by split ("a,b," gives "a", "b").
        return Arrays.stream(oauthScopes.split(",")).map(String::trim).collect(Collectors.toList());
    }
}
