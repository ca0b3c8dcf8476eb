/*
 * Resolves the client secret, client id, redirect URI and scopes for an OAuth request. Each comes
 * either from the caller's connection-attribute map or from the IOAuthConfig. For the first three,
 * the config wins when the provided value is blank or the config is the mock testing server.
 * Scopes fall back to the config only when none are provided. The map's OAuth entity value,
 * possibly null, is passed to the config lookups unchanged.
 */
package com.vallalor.nativeapi.parsers;

import static com.vallalor.nativeapi.DataConnectionAttributes.ATTR_OAUTH_ENTITY;
import static com.vallalor.nativeapi.DataConnectionAttributes.ATTR_REDIRECT_URI;
import static com.vallalor.nativeapi.DataConnectionAttributes.CLIENT_ID;
import static com.vallalor.nativeapi.DataConnectionAttributes.CLIENT_SECRET;
import static com.vallalor.nativeapi.DataConnectionAttributes.OAUTH_SCOPES;

import com.vallalor.oauth.configs.mockauthorizationserver.MockOAuthConfigHelper;
import com.vallalor.oauth.interfaces.IOAuthConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigurationParser {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfigurationParser.class);

  public static String getClientSecret(
      Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig) {
    String oauthEntity = providedConnectionAttrs.get(ATTR_OAUTH_ENTITY);
    String clientSecret = providedConnectionAttrs.get(CLIENT_SECRET);

    // Strings.isBlank treats null, "" and whitespace-only text as blank; with the mock testing
    // server even a non-blank secret in the map is ignored.
    if (Strings.isBlank(clientSecret) || MockOAuthConfigHelper.isUsingMockTestingServer(oauthConfig)) {
      LOGGER.info("No client secret is passed into oauth service, get it from oauth config.");
      return oauthConfig.getClientSecret(oauthEntity);
    } else {
      LOGGER.info("Get client secret from provided connection attributes.");
      return clientSecret;
    }
  }

  public static String getClientId(
      Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig) {
    LOGGER.info("Detected we are not going to be using the override value from the config.");
    String oauthEntity = providedConnectionAttrs.get(ATTR_OAUTH_ENTITY);
    String clientId = providedConnectionAttrs.get(CLIENT_ID);
    // Same choice as for the secret: a provided id such as "abc" is returned only when it is not
    // blank and the config is not the mock server.
    if (Strings.isBlank(clientId) || MockOAuthConfigHelper.isUsingMockTestingServer(oauthConfig)) {
      LOGGER.info("No client id is passed into oauth service, get it from oauth config.");
      return oauthConfig.getClientID(oauthEntity);
    } else {
      LOGGER.info("Get client id from provided connection attributes.");
      return clientId;
    }
  }

  public static String getRedirectUri(
      Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig) {
    String oauthEntity = providedConnectionAttrs.get(ATTR_OAUTH_ENTITY);
    String redirectUri = providedConnectionAttrs.get(ATTR_REDIRECT_URI);
    if (Strings.isBlank(redirectUri) || MockOAuthConfigHelper.isUsingMockTestingServer(oauthConfig)) {
      LOGGER.info("No redirect url is passed into oauth service get it from oauth config.");
      // A null array means no redirect URI is registered for the entity, and null is returned;
      // otherwise only the first registered URI is used and any others are ignored.
      if (oauthConfig.getRedirectUris(oauthEntity) == null) {
        LOGGER.info("The oauth config does not register any redirect url for " + oauthEntity);
        return null;
      }
      return oauthConfig.getRedirectUris(oauthEntity)[0];
    } else {
      LOGGER.info("Get redirect url from provided connection attributes.");
      return redirectUri;
    }
  }

  public static List<String> getScopes(
      Map<String, String> providedConnectionAttrs, IOAuthConfig oauthConfig) {
    String oauthScopes = providedConnectionAttrs.get(OAUTH_SCOPES);
    if (Strings.isBlank(oauthScopes)) {
      LOGGER.info("No scopes passed into the oauth request, will retrieve scopes from the oauth config.");
      // Arrays.asList returns a fixed-size list backed by the config's array, so adding to or
      // removing from it throws.
      return Arrays.asList(oauthConfig.getScopes());
    } else {
      LOGGER.info("Using scopes that were passed into the connection request: " + oauthScopes);
      // Splits on commas and trims each part, e.g. "read, write ,admin" becomes ["read", "write",
      // "admin"]; String.split drops trailing empty parts, so "read," gives ["read"].
      return Arrays.stream(oauthScopes.split(",")).map(String::trim).collect(Collectors.toList());
    }
  }
}
