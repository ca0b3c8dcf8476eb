package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

/**
 * IOAuthConfig for Snowflake: the endpoints are paths under the account's instance url,
 * and the token response names the user. The role scope is added by SnowflakeOAuthRequestor.
 */
public class SnowflakeOAuthConfig extends StaticOAuthConfig {
  private static final String[] REQUIRED_AUTH_ATTRS = {"class", "instanceurl"};

  public SnowflakeOAuthConfig() {
    super("/oauth/authorize",
        "/oauth/token-request",
        null,
        new String[] {"refresh_token"},
        capabilities(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, Capabilities.OAUTH_CAP_REQUIRE_PKCE,
            Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, Capabilities.OAUTH_CAP_SUPPORTS_STATE),
        with(TOKENS_RESPONSE_MAPS, "username", "username"),
        ACCESS_TOKEN_RESPONSE_MAPS);
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    return REQUIRED_AUTH_ATTRS;
  }
}
