package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.oauth.constants.OAuthConstants;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple wrapper around the TokenRequest used to make a refresh token request. 
 *
 */
public class RefreshTokenRequest extends TokenRequest {

	// The constant of the class's own logger
	private static final Logger LOGGER = LoggerFactory.getLogger(RefreshTokenRequest.class);

	/**
	 * Constructor
	 *
	 * @param builder - the builder holding the transport, token url, refresh token and client credentials.
	 */
	public RefreshTokenRequest(RefreshTokenRequestBuilder builder) {
		super(builder.getHttpTransport(), 
				builder.getJsonFactory(), 
				builder.getTokenUrl(), 
				"refresh_token");
		LOGGER.info("Constructing a new refresh token request.");
		setRequestInitializer(builder.getHttpTransport().createRequestFactory().getInitializer());
		setClientAuthentication(builder.getClientAuthentication());
		if (builder.getClientSecret() != null) {
			set("client_secret", builder.getClientSecret());
		}
		if (builder.getClientId() != null) {
			set("client_id", builder.getClientId());
		}
		set("refresh_token", builder.getAuthCodeOrRefreshToken());
	}

	/**
	 * A wrapper around the super's execute so we can store
	 * the time of when we make a refresh access token request.
	 * This is needed so we can check when the access token
	 * expires. 
	 */
	@Override
	public TokenResponse execute() throws IOException {
		LOGGER.info("Inside request to execute refresh token request.");

		TokenResponse token = super.execute();

		// Super may not give us the expires in, if that's the case, just don't return it
		Long expiresInSeconds = token.getExpiresInSeconds();
		if (expiresInSeconds != null) {
			String expiresIn = Long.toString(token.getExpiresInSeconds());
			token.set("access-token-expires-in", expiresIn);
		}

		// Add a new parameter to represent the grant type
		token.set("grant_type", OAuthConstants.GrantType.REFRESH_TOKEN);

		// Store the access token issue time
		return token.set("access-token-issue-time", String.valueOf(System.currentTimeMillis()));
	}

	public static class RefreshTokenRequestBuilder extends TokenRequestBuilder { 

		public RefreshTokenRequestBuilder(HttpTransport httpTransport, 
				JsonFactory jsonFactory, 
				GenericUrl tokenUrl, 
				String redirectUrl, 
				String refreshToken) {
			super(httpTransport, jsonFactory, tokenUrl, redirectUrl, refreshToken);
		}

		public RefreshTokenRequest build() {
			return new RefreshTokenRequest(this);
		}		
	}
}
