/*
 * Extends the base authorization URL for Slack by adding the comma-separated USERSCOPES attribute
 * as a space-separated user_scope parameter.
 */
package com.vallalor.oauth.requestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class SlackOAuthRequestor extends BaseOAuthRequestor {

  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs, IOAuthConfig oauthConfig, String redirectUri) throws NoSuchAlgorithmException, IOException {
    AuthorizationCodeRequestUrlWrapper url =
      super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);


    AuthorizationCodeRequestUrl requestUrl = url.getRequestUrl();

    // user_scope is provided by user
    String userScopes = providedAttrs.getOrDefault("USERSCOPES", "");
    // A missing or empty attribute leaves the URL exactly as the base class built it.
    if (!userScopes.isEmpty()) {
      // Each item is trimmed, so "channels:read, chat:write" becomes "channels:read chat:write".
      String formattedScopes = Arrays.stream(userScopes.split(",")).map(String::trim)
        .collect(Collectors.joining(" "));
      requestUrl.set("user_scope", formattedScopes);
    }

    return url;
  }
}
