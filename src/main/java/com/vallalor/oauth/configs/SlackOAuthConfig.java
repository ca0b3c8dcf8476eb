package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

import java.util.Map;

/**
 * IOAuthConfig for Slack (OAuth v2). The user's scopes come from the connection attributes
 * (user_scope, see SlackOAuthRequestor) and the user token is under authed_user in the
 * (flattened) token response. Slack user tokens are not refreshed.
 */
public class SlackOAuthConfig extends StaticOAuthConfig {
  public SlackOAuthConfig() {
    super("https://slack.com/oauth/v2/authorize",
        "https://slack.com/api/oauth.v2.access",
        "https://slack.com/api/users.identity",
        new String[0],
        capabilities(Capabilities.OAUTH_CAP_SUPPORTS_STATE),
        Map.of("ACCESSTOKEN", "authed_user.access_token",
            "access-token-issue-time", "access-token-issue-time",
            "username", "authed_user.id"),
        Map.of());
  }
}
