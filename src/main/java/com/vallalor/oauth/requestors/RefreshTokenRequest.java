/*
 * Runs an OAuth refresh_token grant as a token POST through the Google HTTP client. It then adds
 * keys to the parsed response that the rest of the code reads. The nested builder holds the
 * transport, JSON factory, token URL, redirect URI and refresh token, and build() hands itself to
 * the constructor. The constructor copies the client authentication, the optional client id and
 * secret, the refresh token and the space-joined scopes into the request. execute() posts the
 * request and adds access-token-expires-in, grant_type and access-token-issue-time to the
 * response.
 */
package com.vallalor.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.oauth.constants.OAuthConstants;
import com.vallalor.oauth.utils.OAuthAttrsHelper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A non-standard token request which uses the refresh token to recieve a new
 * access token.
 */
public class RefreshTokenRequest extends TokenRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(RefreshTokenRequest.class);

  public RefreshTokenRequest(RefreshTokenRequestBuilder builder) {
    // The last argument is the grant_type value sent in the request body.
    super(builder.getHttpTransport(),
      builder.getJsonFactory(),
      builder.getTokenUrl(),
      "refresh_token");

    LOGGER.info(
      "Constructing a new refresh token request.");

    setRequestInitializer(builder.getHttpTransport().createRequestFactory().getInitializer());

    // May be null, in which case no client credentials go in a header; that state is logged next.
    setClientAuthentication(builder.getClientAuthentication());

    LOGGER.info("Client id/secret set in request header? {}", getClientAuthentication() != null);
    // When set, the secret goes into the form body as well, independently of any header
    // authentication.
    if (builder.getClientSecret() != null) {
      LOGGER.info("Set client Secret into request param.");
      set("client_secret", builder.getClientSecret());
    }
    if (builder.getClientId() != null) {
      LOGGER.info("Set client id into request param.");
      set("client_id", builder.getClientId());
    }
    set("refresh_token", builder.getAuthCodeOrRefreshToken());
    List<String> scopes = builder.getScopes();
    // Null or empty scopes leave out the scope parameter; ["a", "b"] is sent as "a b".
    if (scopes != null && !scopes.isEmpty()) {
      LOGGER.info("Add scope {} to http request.", scopes);
      set("scope", String.join(" ", scopes));
    }
  }

  @Override
  public TokenResponse execute() throws java.io.IOException {
    LOGGER.info("Executing RefreshTokenRequest(http POST) to refresh access token. TokenUri = {}",
      getTokenServerUrl().toString());
    // Posts the form and parses the JSON reply; an error reply from the IdP is raised as an
    // IOException.
    TokenResponse response = super.execute();

    LOGGER.info("Got http response from IdP for RefreshTokenRequest: {}",
        OAuthAttrsHelper.getSecuritySerializedHttpResponse(response));

    // Put expires_in and issued_at in the map with
    // access-token-issue-time and access-token-expires-in to reuse that code
    Long expiresIn = response.getExpiresInSeconds();
    // expires_in is optional, so when it is absent access-token-expires-in is not added at all.
    if (expiresIn != null) {
      response.set("access-token-expires-in",
            Long.toString(response.getExpiresInSeconds()));
    }

    // Stored as the enum itself, not a string;
    // SalesforceOAuthRequestor.extractRequestedOAuthTokensFromResponse casts it back to GrantType.
    response.set("grant_type",
        OAuthConstants.GrantType.REFRESH_TOKEN);

    // issued_at is expected as a string, and its value is passed on unchanged.
    String tokenIssueTime = (String) response.get("issued_at");
    if (tokenIssueTime == null || tokenIssueTime.isEmpty()) {
      // use the current time if the IdP did not send issued_at
      tokenIssueTime = Long.toString(System.currentTimeMillis());
    }

    // set returns the same response, so this both adds the key and returns the result.
    return response.set("access-token-issue-time", tokenIssueTime);
  }

  public static class RefreshTokenRequestBuilder extends TokenRequestBuilder {

    public RefreshTokenRequestBuilder(
        HttpTransport httpTransport,
        JsonFactory jsonFactory,
        GenericUrl url,
        String redirectUri,
        String refreshToken) {

      // The refresh token goes into the auth-code slot, and the constructor reads it back with
      // getAuthCodeOrRefreshToken.
      super(httpTransport, jsonFactory, url, redirectUri, refreshToken);
    }

    public RefreshTokenRequest build() {
      return new RefreshTokenRequest(this);
    }
  }
}
