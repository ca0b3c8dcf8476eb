package com.vallalor.baserequestors;

import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.nativeapi.parsers.ClientConfigurationParser;
import com.vallalor.oauth.constants.Capabilities;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small builder class for the TokenRequest classes that append client secrets & id 
 * within its request for usage in the AuthorizationCode & RefreshTokens requests.
 *
 */
public class TokenRequestBuilder {
	
	private final HttpTransport m_httpTransport;
	private final JsonFactory m_jsonFactory;
	private final GenericUrl m_tokenUrl;
	private String m_redirectUrl;
	private String m_clientId;
	private String m_clientSecret;

	private final String m_authCodeOrRefreshToken;
	private HttpExecuteInterceptor m_clientAuthentication;

	// The constant of the class's own logger
	private static final Logger LOGGER = LoggerFactory.getLogger(TokenRequestBuilder.class);

	/**
	 * Constructor that creates a TokenRequestBuilder
	 *
	 * @param httpTransport - the transport in which the token request will be done over.
	 * @param jsonFactory - the JSON factory to use to parse the response.
	 * @param tokenUrl - the URL of the request for the token
	 * @param redirectUrl - where the server redirects to its callback function. Non-null only if authorization code exists
	 * @param authorizationCodeOrRefreshToken -  either the authorization code obtained from the user or the refresh token
	 *                                           that needs to be refreshed
	 */
	public TokenRequestBuilder(HttpTransport httpTransport,
            JsonFactory jsonFactory,
            GenericUrl tokenUrl, 
            String redirectUrl, 
            String authorizationCodeOrRefreshToken) {
		m_httpTransport = httpTransport;
		m_jsonFactory = jsonFactory;
		m_tokenUrl = tokenUrl;
		m_redirectUrl = redirectUrl;
		m_authCodeOrRefreshToken = authorizationCodeOrRefreshToken;
	}

	/**
	 * Sets the redirect URL
	 *
	 * @param url - the redirect URL to set
	 * @return this builder
	 */
	public TokenRequestBuilder setRedirectUrl(String url) {
		m_redirectUrl = url;
		return this;
	}

	/**
	 * Basic authentication of the client credentials. These will be added to the HTTP Header of the request.
	 * 
	 * @param user - the user.
	 * @param pass - the password.
	 * @return this builder
	 */
	public TokenRequestBuilder setBasicAuthentication(String user, String pass) {
		m_clientAuthentication = new BasicAuthentication(user, pass);		
		return this;
	}
	
	/**
	 * Basic authentication of the client credentials. These will be added to the HTTP Header of the request.
	 * 
	 * @param clientSecrets - the google client secrets JSON.
     * @return this builder
	 */
	public TokenRequestBuilder setBasicAuthentication(GoogleClientSecrets clientSecrets) {
		LOGGER.info("Setting the client secrets to the installed value from the passed in client secrets.");
		m_clientAuthentication = new BasicAuthentication(clientSecrets.getInstalled().getClientId(), 
												clientSecrets.getInstalled().getClientSecret());
		return this;
	}

    /**
     * Client secret and id to be included in the request. These will be added to the URL form parameters in the request body
     *
     * @param clientId - the client id to be include in the body form parameters.
     * @param clientSecret - the client secret to included in the body form parameters.
     * @return this builder
     */
    public TokenRequestBuilder setClientSecretsInRequest(String clientId, String clientSecret) {
		m_clientId = clientId;
		m_clientSecret = clientSecret;
		return this;
	}

	/**
	 * Enables the builder to set the client credentials based on the OAuth config.
	 * If the oauth config is expecting the client secrets to be passed in the request,
	 * use the setClientSecretsInRequest method.
	 *  If the oauth config is not expecting the client secrets to be passed in the request,
	 * the client secret will be passed in the header.
	 *
	 * @param config - the OAuth config which will determine if client secrets are passed in the query param or header.
	 * @param providedAttrs - the connection attributes
	 */
	public void setClientAuthentication(IOAuthConfig config, Map<String, String> providedAttrs) {
		String clientId = ClientConfigurationParser.getClientId(providedAttrs, config);
		String clientSecret = ClientConfigurationParser.getClientSecret(providedAttrs, config);

		if (config.getCapabilityValue(Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM)) {
			LOGGER.info("Detected that client secrets expected in url query.");
			setClientSecretsInRequest(clientId, clientSecret);
		} else {
			LOGGER.info("Detected that client secrets expected to be basic encoded in request header.");
			setBasicAuthentication(clientId, clientSecret);
		}
	}

	/**
	 * Gets the redirect URL
	 *
	 * @return the redirect URL
	 */
	public String getRedirectUrl() {
		return m_redirectUrl;
	}

	/**
	 * Gets the client id
	 *
	 * @return the client id
	 */
	public String getClientId() {
		return m_clientId;
	}

	/**
	 * Gets the client secret
	 *
	 * @return the client secret
	 */
	public String getClientSecret() {
		return m_clientSecret;
	}

	/**
	 * Gets the refresh token or authorization code
	 *
	 * @return the refresh token or auth code.
	 */
	public String getAuthCodeOrRefreshToken() {
		return m_authCodeOrRefreshToken;
	}

	/**
	 * Gets the HTTP transport
	 *
	 * @return the HTTP transport
	 */
	public HttpTransport getHttpTransport() {
		return m_httpTransport;
	}

	/**
	 * Gets the token URL
	 *
	 * @return token URL
	 */
	public GenericUrl getTokenUrl() {
		return m_tokenUrl;
	}

	/**
	 * Gets the JSON factory
	 *
	 * @return the JSON factory
	 */
	public JsonFactory getJsonFactory() {
		return m_jsonFactory;
	}

	/**
	 * Gets the HttpExecuteInterceptor
	 *
	 * @return the HttpExecuteInterceptor
	 */
	public HttpExecuteInterceptor getClientAuthentication() {
		return m_clientAuthentication;
	}
}
