package com.vallalor.oauth.requestors;

import com.google.api.client.util.escape.CharEscapers;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Snowflake-specific authorization request handling; adds the session role to the scope.
 */
@Component
public class SnowflakeOAuthRequestor extends BaseOAuthRequestor {

  private static final Logger LOGGER = LoggerFactory.getLogger(SnowflakeOAuthRequestor.class);

  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
    IOAuthConfig oauthConfig, String redirectUri) throws NoSuchAlgorithmException, IOException {
    AuthorizationCodeRequestUrlWrapper authorizationCodeRequestUrl =
      super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
    String role = providedAttrs.get("role");
    String oauthConfigId = providedAttrs.getOrDefault("oauth-config-id", "");
    if (role != null && !role.isEmpty() && !oauthConfigId.startsWith("custom_")) {
      // Remove first/last quote if it's double quoted
      if (role.startsWith("\"") && role.endsWith("\"")) {
        role = role.substring(1, role.length() - 1);
      } else {
        // Uppercase if not double quoted
        role = role.toUpperCase();
      }
      // If role name is not encoded help escape special chars (like spaces) in it
      String roleAttribute = "role:";
      String encodedRole = CharEscapers.escapeUriQuery(role);
      if (!role.equals(encodedRole)) {
        role = encodedRole;
        roleAttribute = "role-encoded:";
      }
      // Add role information into scope
      LOGGER.info("Adding in role: " + role + " to the request url.");
      String scopes = authorizationCodeRequestUrl.getRequestUrl().getScopes();
      scopes = scopes + " session:" + roleAttribute + role;
      authorizationCodeRequestUrl.getRequestUrl().set("scope", scopes);
    }
    return authorizationCodeRequestUrl;
  }
}
