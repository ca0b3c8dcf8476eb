/*
 * Passes Google's fixed endpoints to StaticOAuthConfig with PKCE, state and http loopback redirect
 * capabilities. The scopes are openid and email followed by the subclass's API scopes, so BigQuery
 * gives openid, email, then the bigquery scope. The first response map adds id-token mapped to
 * id_token.
 */
package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

import java.util.stream.Stream;

/**
 * Google's OAuth 2.0 endpoints, shared by the Google data sources; each adds its API scopes.
 */
public abstract class GoogleOAuthConfig extends StaticOAuthConfig {
  protected GoogleOAuthConfig(String... apiScopes) {
    super("https://accounts.google.com/o/oauth2/v2/auth",
        "https://oauth2.googleapis.com/token",
        "https://openidconnect.googleapis.com/v1/userinfo",
        Stream.concat(Stream.of("openid", "email"), Stream.of(apiScopes)).toArray(String[]::new),
        capabilities(Capabilities.OAUTH_CAP_REQUIRE_PKCE, Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD,
            Capabilities.OAUTH_CAP_SUPPORTS_STATE, Capabilities.OAUTH_CAP_SUPPORTS_HTTP_SCHEME_LOOPBACK_REDIRECT_URLS),
        with(TOKENS_RESPONSE_MAPS, "id-token", "id_token"),
        ACCESS_TOKEN_RESPONSE_MAPS);
  }
}
