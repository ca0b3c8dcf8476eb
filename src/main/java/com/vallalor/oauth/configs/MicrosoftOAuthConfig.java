package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

import java.util.stream.Stream;

/**
 * The Microsoft identity platform's endpoints (common tenant), shared by the Microsoft data
 * sources; each adds its resource scopes. Microsoft rotates the refresh token on refresh.
 */
public abstract class MicrosoftOAuthConfig extends StaticOAuthConfig {
  private static final String ENDPOINT = "https://login.microsoftonline.com/common/oauth2/v2.0";

  protected MicrosoftOAuthConfig(String userInfoUri, String... resourceScopes) {
    super(ENDPOINT + "/authorize", ENDPOINT + "/token", userInfoUri,
        Stream.concat(Stream.of("openid", "offline_access"), Stream.of(resourceScopes)).toArray(String[]::new),
        capabilities(Capabilities.OAUTH_CAP_REQUIRE_PKCE, Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD,
            Capabilities.OAUTH_CAP_SUPPORTS_STATE),
        with(TOKENS_RESPONSE_MAPS, "id-token", "id_token"),
        TOKENS_RESPONSE_MAPS);
  }
}
