/*
 * Replaces the parent's client id, secret, scopes and redirect URI with values from one client's
 * entry in the googledrive mock config, and points the auth and token endpoints at
 * MockTestingServerConstants. The constructor loads that entry once into m_mockTestingServer, and
 * only when the system property is on. Every override reads from it, so they rely on that load
 * having succeeded. Requested keys come from the parent and are then pruned by the entry's
 * invalid_request_attrs list.
 */
package com.vallalor.oauth.configs.mockauthorizationserver;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.oauth.configs.GoogleDriveOAuthConfig;
import com.vallalor.oauth.constants.MockTestingServerConstants;
import com.vallalor.oauth.constants.OAuthConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockAuthorizationServerGoogleDriveOAuthConfig extends GoogleDriveOAuthConfig {
  /**
   * This client's entry from the googledrive mock config; it stays null when the property is off
   * or loading throws, and the getters below rely on it being set.
   */
  private JSONObject m_mockTestingServer;
  private static final Logger LOGGER = LoggerFactory.getLogger(MockAuthorizationServerGoogleDriveOAuthConfig.class);

  public MockAuthorizationServerGoogleDriveOAuthConfig() {
    // The no-argument form selects the "googledrive_DefaultClient" entry.
    this("googledrive_DefaultClient");
  }

  public MockAuthorizationServerGoogleDriveOAuthConfig(String clientId) {
    // Boolean.valueOf is true only for "true" in any letter case; an unset property yields false
    // and skips the load.
    if (Boolean.valueOf(System.getProperty("oauthserver.useMockTestingAuthorizationServer"))) {
      try {
        LOGGER.info("Detected we are running with the use mock server flag turned on.");
        this.m_mockTestingServer = (JSONObject) SetupMockTestingAuthorizationServerConfigs.setUp("googledrive").get(clientId);
      } catch (IOException | ParseException e) {
        // Only I/O and parse failures are caught; they are logged and leave the field null.
        LOGGER.error("Error in setting up the mock server configs", e);
      }
    }
    LOGGER.info("The use mock testing auth server flag was not set, or there was an error, using the real salesforce config.");
  }

  @Override
  public String getClientID(final String oauthEntity) {
    LOGGER.info("Using the mock testing server values for client id.");
    return (String) this.m_mockTestingServer.get("client_id");
  }

  @Override
  public String getClientSecret(final String oauthEntity) {
    LOGGER.info("Using the mock testing server values for client secret.");
    return (String) this.m_mockTestingServer.get("client_secret");
  }

  @Override
  public String[] getScopes() {
    LOGGER.info("Using the mock testing server values for scope.");
    // A missing scope falls back to "", which splits to one empty string; "a,b" gives ["a", "b"].
    return ((String) Optional.ofNullable(this.m_mockTestingServer.get("scope")).orElse("")).split(",");
  }
  @Override
  public String[] getRedirectUris(final String oauthEntity) {
    LOGGER.info("Using the mock server overwritten values for redirectUri instead.");
    // For this client redirect_uri is one string, wrapped in a one-element array.
    String[] uris = {(String) this.m_mockTestingServer.get("redirect_uri")};
    return uris;
  }
  @Override
  public String getAuthUri() {
    return MockTestingServerConstants.AUTH_URI;
  }

  @Override
  public String getTokenUri() {
    return MockTestingServerConstants.TOKEN_URI;
  }

  @Override
  public Set<String> getRequestedOAuthKeys(final OAuthConstants.GrantType requestType) {
    final Set<String> requestedKeys = super.getRequestedOAuthKeys(requestType);
    // invalid_request_attrs must be present and comma-separated; each listed name is removed from
    // the parent's set, so "expires_in" alone drops just that key.
    final String[] remove = ((String) this.m_mockTestingServer.get("invalid_request_attrs")).split(",");
    requestedKeys.removeAll(Arrays.asList(remove));
    return requestedKeys;
  }

  /**
   * ONLY FOR THE USE OF TESTING
   * used for testing the status of the mock testing server json
   * @return JSONObject of the mock server
   */
  @VisibleForTesting
  public JSONObject getMockTestingServerValues() {
    return this.m_mockTestingServer;
  }
}
