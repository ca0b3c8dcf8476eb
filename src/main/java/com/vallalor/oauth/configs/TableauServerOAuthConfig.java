/*
 * Supplies a fixed OAuth setup for one connector on top of the custom-domain base config: relative
 * auth and token paths, the connection attributes an authorization request must carry, capability
 * flags, and the token keys asked for on an authorization-code grant. Every value is a static
 * constant shared by all instances, and no method changes state, so calls can come in any order.
 */
package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;
import com.vallalor.oauth.constants.OAuthConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * IOAuthConfig for the Tableau Server Connector.
 * Client id, client secret and scopes are not provided by this config.
 */
@Component
public class TableauServerOAuthConfig extends CustomDomainOAuthConfig {
  private static final String AUTH_URI = "/oauth2/v1/auth";
  private static final String TOKEN_URI = "/oauth2/v1/token";

  /**
   * getRequiredAuthAttrs hands out this same array on every call, with its six names in this
   * order.
   */
  private static final String[] REQUIRED_AUTH_ATTRS = {"class", "oauth-client", "instanceurl", "CLIENTID", "device_id", "device_name"};

  /**
   * Every flag is the string "true"; getCapability looks a name up here and yields null for any
   * name not listed.
   */
  private static final Map<String, String> CAPABILITIES = new HashMap<String, String>() {{
    put(Capabilities.OAUTH_CAP_REQUIRE_PKCE, "true");
    put(Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true");
    put(Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");
    put(Capabilities.OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS, "true");
    put(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true");
    put(Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM, "true");
  }};

  // The keys are the OAuth keys requested for the authorization code grant.
  private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = new HashMap<String, String>() {{
    // Only the keys are read in this class: for an authorization-code grant they form the
    // requested set of five names.
    put("ACCESSTOKEN", "access_token");
    put("REFRESHTOKEN", "refresh_token");
    put("expires_in", "expires_in");
    put("xsrf_token", "xsrf_token");
    put("origin_host", "origin_host");
  }};

  @Override
  public String getClientID(String oauthEntity) {
    return null;
  }

  @Override
  public String getClientSecret(String oauthEntity) {
    return null;
  }

  @Override
  public String[] getScopes() {
    return new String[0];
  }

  @Override
  public String getAuthUri() {
    return AUTH_URI;
  }

  @Override
  public String getTokenUri() {
    return TOKEN_URI;
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    return REQUIRED_AUTH_ATTRS;
  }

  @Override
  public String[] getRequiredRefreshAttrs() {
    // Null rather than an empty array, so callers must handle a missing list.
    return null;
  }

  @Override
  public Map<String, String> getCapabilities() {
    return CAPABILITIES;
  }

  @Override
  public String getCapability(String capability) {
    return CAPABILITIES.get(capability);
  }

  @Override
  public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
    switch (requestType) {
      case AUTHORIZATION_CODE:
        // A fresh copy of the key set, so a caller that edits it leaves the static map untouched;
        // every other grant type gets a new empty set.
        return new HashSet<>(ACCESS_TOKEN_RESPONSE_MAPPINGS.keySet());
      default:
        return new HashSet<>();
    }
  }
}
