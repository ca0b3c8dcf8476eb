/*
 * Gives StaticOAuthConfig Box's fixed endpoints, the read-only root scope and state support, with
 * TOKENS_RESPONSE_MAPS passed as both response maps.
 */
package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

/**
 * IOAuthConfig for Box. Box rotates the refresh token on refresh.
 */
public class BoxOAuthConfig extends StaticOAuthConfig {
  public BoxOAuthConfig() {
    super("https://account.box.com/api/oauth2/authorize",
        "https://api.box.com/oauth2/token",
        "https://api.box.com/2.0/users/me",
        new String[] {"root_readonly"},
        capabilities(Capabilities.OAUTH_CAP_SUPPORTS_STATE),
        TOKENS_RESPONSE_MAPS,
        TOKENS_RESPONSE_MAPS);
  }
}
