package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

/**
 * This class is just a wrapper around the AuthorizationCodeRequestUrl class
 * that creates an authorization code request url given a set of parameters. The reason is 
 * because we are also returning the code verifier that was generated using PKCE.
 *
 */
public class AuthorizationCodeRequestUrlWrapper {

	private final AuthorizationCodeRequestUrl m_codeRequestUrl;
	private String m_codeVerifier;

	/**
	 * Constructor that sets the authorization code url request.
	 *
	 * @param codeRequestUrl - the authorization code url request to set.
	 */
	public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl codeRequestUrl) {
		this(codeRequestUrl, "");
	}

	/**
	 * Constructor that sets the authorization code url request and code verifier.
	 *
	 * @param codeRequestUrl - the authorization code url request to set.
	 * @param codeVerifier - the code verifier from PKCE to set.
	 */
	public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl codeRequestUrl, String codeVerifier) {
		m_codeRequestUrl = codeRequestUrl;
		m_codeVerifier = codeVerifier == null ? "" : codeVerifier;
	}

	/**
	 * Gets the code verifier from PKCE
	 *
	 * @return the string representing code verifier from PKCE
	 */
	public String getCodeVerifier() {
		return m_codeVerifier;
	}
	
	/**
	 * Gets the string representation of the url
	 *
	 * @return the string representation of the url
	 */
	public String getRequestUrlString() {
		return m_codeRequestUrl.build();
	}
	
	/**
	 * Gets the authorization code url request
	 *
	 * @return the authorization code url request
	 */
	public AuthorizationCodeRequestUrl getRequestUrl() {
		return m_codeRequestUrl;
	}
	
	/**
	 * Sets the code verifier string
	 *
	 * @param codeVerifier - the code verifier string to set
	 */
	public void setCodeVerifier(String codeVerifier) {
		m_codeVerifier = codeVerifier;
	}

}
