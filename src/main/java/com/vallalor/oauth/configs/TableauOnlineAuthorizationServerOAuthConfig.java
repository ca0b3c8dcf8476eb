package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

/**
 * IOAuthConfig for Tableau Cloud's authorization server: the endpoints are paths under the
 * site's instance url, as for Tableau Server.
 */
public class TableauOnlineAuthorizationServerOAuthConfig extends StaticOAuthConfig {
  private static final String[] REQUIRED_AUTH_ATTRS = {"class", "instanceurl"};

  public TableauOnlineAuthorizationServerOAuthConfig() {
    super("/oauth2/v1/auth",
        "/oauth2/v1/token",
        null,
        new String[0],
        capabilities(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, Capabilities.OAUTH_CAP_REQUIRE_PKCE,
            Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, Capabilities.OAUTH_CAP_SUPPORTS_STATE,
            Capabilities.OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS),
        TOKENS_RESPONSE_MAPS,
        TOKENS_RESPONSE_MAPS);
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    return REQUIRED_AUTH_ATTRS;
  }
}
