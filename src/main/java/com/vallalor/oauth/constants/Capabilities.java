/*
 * Capability names that a config lists in its capabilities map; each value equals its own name,
 * and the requestors test them to decide on custom domains, PKCE, the code challenge method and
 * state.
 */
package com.vallalor.oauth.constants;

/**
 * Names of the capabilities that an OAuth config can declare (IOAuthConfig.getCapabilities).
 */
public class Capabilities {
  public static final String OAUTH_CAP_REQUIRE_PKCE = "OAUTH_CAP_REQUIRE_PKCE";
  public static final String OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD = "OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD";
  public static final String OAUTH_CAP_SUPPORTS_STATE = "OAUTH_CAP_SUPPORTS_STATE";
  public static final String OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN = "OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN";
  public static final String OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS = "OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS";
  public static final String OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM = "OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM";
}
