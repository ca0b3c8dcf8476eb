/*
 * Builds OAuth tokens for Google data sources in one of two ways: from a service account key, or
 * by handing a refresh-token exchange to the base requestor. refreshToken picks the path. It uses
 * the service account when the datasource class allows it and a key JSON or key file path is
 * present, falls back to the refresh token when "REFRESHTOKEN" is present, and otherwise throws.
 * On the service account path the key is read inline or from disk and scopes are resolved through
 * the config registry and parser. The Google auth library then produces a scoped access token,
 * which is returned as a string map with issue time, lifetime, client email and the key JSON.
 */
package com.vallalor.oauth.requestors;

import com.google.api.client.util.Clock;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.vallalor.oauth.constants.DatasourceClassNames;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.service.OAuthConfigRegistry;
import com.vallalor.oauth.utils.parsers.ClientConfigurationParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Google oauth specific implementation.
 */
@Component
public class GoogleRequestor extends BaseOAuthRequestor {
  public static Logger LOGGER = LoggerFactory.getLogger(GoogleRequestor.class);

  /**
   * Static, so it can run without a Spring-managed instance; it is the service account branch of
   * refreshToken.
   */
  public static Map<String, String> getAccessTokenFromServiceAccount(
      Map<String, String> providedAttributes) throws IOException, IllegalArgumentException {
    // The service-account-json is a json string of downloaded service account file.
    // The content of the json file is specific to Google Service Accounts so for now
    // we have google specific parsing until we have more providers to generalize with
    String dbClass = providedAttributes.get("class");
    LOGGER.info("Getting access token for " + dbClass + " using google service account");
    // Inline JSON takes precedence; the file path key, with its leading colon, is read only when
    // the JSON is missing or empty.
    String serviceAccountJson = providedAttributes.getOrDefault("service-account-json", "");
    if (serviceAccountJson.isEmpty()) {
      LOGGER.info(
          "Google service account json string is empty. Try to use google service account file path");
      String serviceAccountFilePath = providedAttributes.getOrDefault(
              ":service-account-file-path", "");
      // When neither source is present, this is an IllegalArgumentException rather than an
      // IOException.
      if (serviceAccountFilePath.isEmpty()) {
        String errorMessage = String.format("Could not find %s or %s in provided attributes.",
                "service-account-json", ":service-account-file-path");
        LOGGER.error(errorMessage);
        throw new IllegalArgumentException(errorMessage);
      }
      // The file is decoded with the platform default charset, and a missing or unreadable path
      // surfaces as an IOException.
      serviceAccountJson = new String(Files.readAllBytes(Paths.get(serviceAccountFilePath)));
    }
    InputStream serviceAccountStream = new ByteArrayInputStream(serviceAccountJson.getBytes());
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);
    List<String> scopes = ClientConfigurationParser.getScopes(providedAttributes, oauthConfig);

    // Parses the key JSON and throws IOException if it is not a valid service account key.
    ServiceAccountCredentials credential = ServiceAccountCredentials.fromStream(serviceAccountStream);
    String username = credential.getClientEmail();
    // createScoped yields a credential carrying the resolved scopes, and refreshAccessToken
    // performs the token call against Google.
    AccessToken token = credential.createScoped(scopes).refreshAccessToken();
    // The time is taken after the refresh, so the lifetime is measured from here. For example, an
    // expiry 3,599,800 ms later gives 3599 seconds, because the integer division truncates.
    long now = Clock.SYSTEM.currentTimeMillis();
    LOGGER.info("Successfully obtain access token.");
    long expiresInSec = (token.getExpirationTime().getTime() - now) / 1000;
    Map<String, String> result = new HashMap<>();
    result.put("ACCESSTOKEN", token.getTokenValue());
    result.put("access-token-issue-time", String.valueOf(now));
    result.put("access-token-expires-in", String.valueOf(expiresInSec));
    result.put("username", username);
    // The key content is returned even when it came from a file, so the result holds the key
    // itself.
    result.put("service-account-json", serviceAccountJson);
    return result;
  }

  /**
   * Check if provided map has service account credentials.
   *
   * @param providedAttributes map of attr/value
   * @return true if provided map has service account credentials
   */
  public static boolean hasServiceAccount(Map<String, String> providedAttributes) {
    // Either key being non-empty is enough; the JSON or the path is not checked here.
    return !providedAttributes.getOrDefault("service-account-json", "").isEmpty()
            || !providedAttributes.getOrDefault(":service-account-file-path", "").isEmpty();
  }

  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttributes)
      throws IOException {
    // A missing class becomes an empty string rather than null.
    String dbClass = providedAttributes.getOrDefault("class", "");
    // The service account is tried first, so when a key and a REFRESHTOKEN are both present the
    // refresh token is ignored.
    if (DatasourceClassNames.supportsServiceAccount(dbClass)
            && hasServiceAccount(providedAttributes)) {
      LOGGER.info("Refresh access token by google service account");
      // Google Service Account
      return getAccessTokenFromServiceAccount(providedAttributes);
    } else if (providedAttributes.containsKey("REFRESHTOKEN")) {
      return super.refreshToken(providedAttributes);
    } else {
      // Unchecked, so callers that catch only IOException will not see it.
      throw new IllegalArgumentException("No Refresh token to refresh was provided.");
    }
  }
}
