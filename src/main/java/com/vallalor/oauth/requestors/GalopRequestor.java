/*
 * Refreshes an OAuth token by sending the provided attributes to the address in the galop_url
 * attribute, then parses the reply as a TokenResponse. Before the inherited extraction step reads
 * the response, three keys are added: the expiry as a string, the refresh grant type and the local
 * issue time in milliseconds. These keys can then be extracted like the fields the server sent.
 */
package com.vallalor.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.base.Strings;
import com.vallalor.oauth.constants.OAuthConstants;
import com.vallalor.oauth.requestors.galop.GalopRefreshTokenRequest;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Refreshes tokens through the Galop OAuth proxy at the galop_url attribute; a failed answer is raised
 * as a GalopRefreshTokenRequestError.
 */
@Component
public class GalopRequestor extends BaseOAuthRequestor {

  private static final Logger LOGGER = LoggerFactory.getLogger(GalopRequestor.class);

  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
    String galopUrl = providedAttributes.get("galop_url");
    // Null and empty urls are both refused here with IllegalArgumentException, so no request is
    // built for them.
    if (Strings.isNullOrEmpty(galopUrl)) {
      String msg = String.format("Required attribute: %s is either missing or null.", "galop_url");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    LOGGER.info("Refreshing the access token through Galop.");
    TokenResponse response = new GalopRefreshTokenRequest(providedAttributes, URI.create(galopUrl))
        .execute().parseAs(TokenResponse.class);
    // A token response need not carry an expiry; the key is set only when one came, so a missing
    // expiry leaves "access-token-expires-in" absent rather than holding the text "null".
    if (response.getExpiresInSeconds() != null) {
      response.set("access-token-expires-in", Long.toString(response.getExpiresInSeconds()));
    }
    response.set("grant_type", OAuthConstants.GrantType.REFRESH_TOKEN);
    // Taken after the reply has arrived, so this time trails the server's own issue moment by the
    // round trip.
    response.set("access-token-issue-time", Long.toString(System.currentTimeMillis()));
    return extractRequestedOAuthTokensFromResponse(response, providedAttributes);
  }
}
