/*
 * Collects the inputs of an OAuth token request (HTTP transport, JSON factory, token endpoint,
 * redirect URL, the authorization code or refresh token, scopes and client credentials) for a
 * caller that reads them back through the getters. Client credentials take one of two forms: a
 * BasicAuthentication interceptor for the request header, or plain client id and secret fields
 * meant for the request parameters. setClientAuthentication picks between the two from a config
 * capability. The other setters return the builder so calls can be chained, and nothing is
 * validated or sent here.
 */
package com.vallalor.oauth.requestors;

import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.vallalor.oauth.constants.Capabilities;
import com.vallalor.oauth.interfaces.IOAuthConfig;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenRequestBuilder {
  private HttpTransport m_httpTransport;
  private JsonFactory m_jsonFactory;
  private GenericUrl m_tokenUrl;
  private String m_redirectUrl;
  private String m_clientId;
  private String m_clientSecret;
  /**
   * Holds either an authorization code or a refresh token, depending on the grant the caller
   * makes; the builder does not tell the two apart.
   */
  private String m_authCodeOrRefreshToken;
  private List<String> m_scopes;
  private HttpExecuteInterceptor m_clientAuthentication;

  private static final Logger LOGGER = LoggerFactory.getLogger(TokenRequestBuilder.class);
  /**
   * Client credentials and scopes stay null until a setter supplies them.
   */
  public TokenRequestBuilder(HttpTransport httpTransport,
                             JsonFactory jsonFactory,
                             GenericUrl tokenUrl,
                             String redirectUrl,
                             String authCodeOrRefreshToken) {
    this.m_httpTransport = httpTransport;
    this.m_jsonFactory = jsonFactory;
    this.m_tokenUrl = tokenUrl;
    this.m_redirectUrl = redirectUrl;
    this.m_authCodeOrRefreshToken = authCodeOrRefreshToken;
  }

  public TokenRequestBuilder setRedirectUrl(String redirectUrl) {
    this.m_redirectUrl = redirectUrl;
    return this;
  }

  /**
   * A null id or secret is replaced by an empty string before encoding, so the interceptor is
   * always built. This path leaves m_clientId and m_clientSecret untouched, and the
   * query-parameter path leaves this interceptor untouched, so a builder set both ways carries
   * both.
   */
  public TokenRequestBuilder setBasicAuthentication(String clientId, String clientSecret) {
    this.m_clientAuthentication =
        new BasicAuthentication(
            StringUtils.defaultString(clientId),
            StringUtils.defaultString(clientSecret));
    return this;
  }

  /**
   * Reads only the installed-application section of the secrets, and passes its credentials
   * through without null defaulting.
   */
  public TokenRequestBuilder setBasicAuthentication(GoogleClientSecrets clientSecrets) {
    LOGGER.info("Setting the client secrets to the installed value from the passed in client secrets.");
    this.m_clientAuthentication =
        new BasicAuthentication(
            clientSecrets.getInstalled().getClientId(),
            clientSecrets.getInstalled().getClientSecret());
    return this;
  }

  public void setClientAuthentication(IOAuthConfig oauthConfig, String clientId, String clientSecret) {
    // If oauthConfig expect "client_secret" in url Query Parameters, set them;
    // Otherwise, encode the client_id, client_secret to basic auth header.
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM)) {
      LOGGER.info("Detected that client secrets expected in url query.");
      this.setClientSecretsInRequest(clientId, clientSecret);
    }
    else {
      LOGGER.info("Detected that client secrets expected to be basic encoded in request header.");
      this.setBasicAuthentication(clientId, clientSecret);
    }
  }

  /**
   * Stores the credentials for the caller to place in the request parameters; no encoding happens
   * here, and getClientAuthentication stays as it was.
   */
  public TokenRequestBuilder setClientSecretsInRequest(String clientId, String clientSecret) {
    this.m_clientId = clientId;
    this.m_clientSecret = clientSecret;
    return this;
  }

  public String getRedirectUrl() {
    return this.m_redirectUrl;
  }

  public String getClientId() {
    return this.m_clientId;
  }

  public String getClientSecret() {
    return this.m_clientSecret;
  }

  public String getAuthCodeOrRefreshToken() {
    return this.m_authCodeOrRefreshToken;
  }

  public HttpTransport getHttpTransport() {
    return this.m_httpTransport;
  }

  public GenericUrl getTokenUrl() {
    return this.m_tokenUrl;
  }

  public JsonFactory getJsonFactory() {
    return this.m_jsonFactory;
  }

  public HttpExecuteInterceptor getClientAuthentication() {
    return this.m_clientAuthentication;
  }

  public TokenRequestBuilder setScopes(List<String> scopes) {
    this.m_scopes = scopes;
    return this;
  }

  public List<String> getScopes() {
    return m_scopes;
  }

}
