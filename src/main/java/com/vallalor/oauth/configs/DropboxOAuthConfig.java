/*
 * Gives StaticOAuthConfig Dropbox's fixed endpoints and read-only account and file scopes,
 * requiring PKCE with a code challenge method and supporting state; its second response map is
 * ACCESS_TOKEN_RESPONSE_MAPS rather than TOKENS_RESPONSE_MAPS.
 */
package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

/**
 * IOAuthConfig for Dropbox (scoped app).
 */
public class DropboxOAuthConfig extends StaticOAuthConfig {
  public DropboxOAuthConfig() {
    super("https://www.dropbox.com/oauth2/authorize",
        "https://api.dropboxapi.com/oauth2/token",
        "https://api.dropboxapi.com/2/users/get_current_account",
        new String[] {"account_info.read", "files.metadata.read", "files.content.read"},
        capabilities(Capabilities.OAUTH_CAP_REQUIRE_PKCE, Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD,
            Capabilities.OAUTH_CAP_SUPPORTS_STATE),
        TOKENS_RESPONSE_MAPS,
        ACCESS_TOKEN_RESPONSE_MAPS);
  }
}
