package com.vallalor.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.oauth.constants.OAuthConstants;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.vault.support.JsonMapFlattener;

/**
 * Small wrapper around the token request that obtains an OAuth user's access & refresh
 * tokens given the user's authorization code. 
 *
 */
public final class AuthorizationCodeTokenRequest extends TokenRequest {

	// The constant of the class's own logger
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationCodeTokenRequest.class);

	/**
	 * Constructor that creates the AuthorizationCodeTokenRequest that'll
	 * get the OAuth user's access and refresh tokens.
	 *
	 * @param builder - the builder to use to construct the code token request.
	 */
	private AuthorizationCodeTokenRequest(AuthorizationCodeTokenRequestBuilder builder) {
		super(builder.getHttpTransport(), 
				builder.getJsonFactory(), 
				builder.getTokenUrl(), 
				"authorization_code");
		setRequestInitializer(builder.getHttpTransport().createRequestFactory().getInitializer());
		set("redirect_uri", builder.getRedirectUrl());
		set("code", builder.getAuthCodeOrRefreshToken());
		setClientAuthentication(builder.getClientAuthentication());
		if (builder.getClientSecret() != null) {
			set("client_secret", builder.getClientSecret());
		}
		if (builder.getClientId() != null) {
			set("client_id", builder.getClientId());
		}

		if (builder.m_codeVerifier != null) {
			set("code_verifier", builder.m_codeVerifier);
		}
	}

	/**
	 * A wrapper around the super's execute so we can store
	 * the time of when we obtain the access & refresh token.
	 * This is needed so we can check when the access token
	 * expires.
	 */
	@Override
	public TokenResponse execute() throws IOException {
		// Flatten the JSON response payload
		Map<String, Object> responseFlattenedMap = JsonMapFlattener.flatten(super.execute());
		TokenResponse response = new TokenResponse();
		response.putAll(responseFlattenedMap);

		// Super may not give us the expires in, if that's the case, just don't return it
		Long expiresInSeconds = response.getExpiresInSeconds();
		if (expiresInSeconds != null) {
			String expiresIn = Long.toString(response.getExpiresInSeconds());
			response.set("access-token-expires-in", expiresIn);
		}

		// Add a new parameter to represent the grant type
		response.set("grant_type", OAuthConstants.GrantType.AUTHORIZATION_CODE);

		// Store the access token issue time
		return response.set("access-token-issue-time", String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Builder object to construct an AuthorizationCodeTokenRequest 
	 * to obtain an OAuth user's access and refresh tokens.
	 *
	 */
	public static class AuthorizationCodeTokenRequestBuilder extends TokenRequestBuilder { 

		private String m_codeVerifier;

		/**
		 * Constructor that creates an AuthorizationCodeTokenRequestBuilder
		 *
		 * @param httpTransport
		 * @param jsonFactory
		 * @param tokenUrl - the URL of the request for the token
		 * @param redirectUrl - where the server redirects to its callback function,
		 * @param authorizationCode -  the authorization code obtained from the user.
		 */
		public AuthorizationCodeTokenRequestBuilder(HttpTransport httpTransport, 
				JsonFactory jsonFactory, 
				GenericUrl tokenUrl, 
				String redirectUrl, 
				String authorizationCode) {
			super(httpTransport, jsonFactory, tokenUrl, redirectUrl, authorizationCode);
		}
		
		/**
		 * Sets the code verifier itself.
		 *
		 * @param codeVerifier - the code verifier string.
		 * @return this builder.
		 */
		public AuthorizationCodeTokenRequestBuilder setCodeVerifier(String codeVerifier) {
			m_codeVerifier = codeVerifier;
			return this;
		}
		
		/**
		 * Method to construct the AuthorizationCodeTokenRequest
		 *
		 * @return the newly constructed AuthorizationCodeTokenRequest.
		 */
		public AuthorizationCodeTokenRequest build() {
			return new AuthorizationCodeTokenRequest(this);
		}
	}

}
