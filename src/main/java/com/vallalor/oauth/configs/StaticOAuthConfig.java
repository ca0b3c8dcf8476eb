package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.OAuthConstants;
import com.vallalor.oauth.interfaces.IOAuthConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shared base of the built-in provider configs: the provider's public endpoints, scopes,
 * capabilities and the mapping of Tableau's token keys to the token response's keys.
 * The client id, client secret and redirect uri are not held here: they come from the
 * connection attributes.
 */
public abstract class StaticOAuthConfig implements IOAuthConfig {
  private static final String[] REQUIRED_AUTH_ATTRS = {"class"};
  private static final String[] REQUIRED_REFRESH_ATTRS = {"ACCESSTOKEN"};

  // The token requests add the expiry and the issue time to the response under the Tableau keys.
  protected static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPS = Map.of(
      "ACCESSTOKEN", "access_token",
      "access-token-expires-in", "access-token-expires-in",
      "access-token-issue-time", "access-token-issue-time");
  protected static final Map<String, String> TOKENS_RESPONSE_MAPS = with(ACCESS_TOKEN_RESPONSE_MAPS,
      "REFRESHTOKEN", "refresh_token");

  private final String m_authUri;
  private final String m_tokenUri;
  private final String m_userInfoUri;
  private final String[] m_scopes;
  private final Map<String, String> m_capabilities;
  private final Map<String, String> m_accessTokenResponseMaps;
  private final Map<String, String> m_refreshTokenResponseMaps;

  /**
   * @param accessTokenResponseMaps Tableau key to response key, for the authorization code grant
   * @param refreshTokenResponseMaps Tableau key to response key, for the refresh token grant
   */
  protected StaticOAuthConfig(String authUri, String tokenUri, String userInfoUri, String[] scopes,
      Map<String, String> capabilities, Map<String, String> accessTokenResponseMaps,
      Map<String, String> refreshTokenResponseMaps) {
    m_authUri = authUri;
    m_tokenUri = tokenUri;
    m_userInfoUri = userInfoUri;
    m_scopes = scopes;
    m_capabilities = capabilities;
    m_accessTokenResponseMaps = accessTokenResponseMaps;
    m_refreshTokenResponseMaps = refreshTokenResponseMaps;
  }

  /**
   * @return the named capabilities, each set to "true"
   */
  protected static Map<String, String> capabilities(String... names) {
    Map<String, String> capabilities = new HashMap<>();
    Arrays.stream(names).forEach(name -> capabilities.put(name, "true"));
    return capabilities;
  }

  /**
   * @return the mappings, with the given Tableau key / response key pairs added
   */
  protected static Map<String, String> with(Map<String, String> mappings, String... keysAndValues) {
    Map<String, String> result = new HashMap<>(mappings);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      result.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return result;
  }

  @Override
  public String getClientID(String oauthEntity) {
    return null;
  }

  @Override
  public String getClientSecret(String oauthEntity) {
    return null;
  }

  @Override
  public String[] getScopes() {
    return m_scopes;
  }

  @Override
  public String[] getRedirectUris(String oauthEntity) {
    return null;
  }

  @Override
  public String getAuthUri() {
    return m_authUri;
  }

  @Override
  public String getTokenUri() {
    return m_tokenUri;
  }

  @Override
  public String getUserInfoUri() {
    return m_userInfoUri;
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    return REQUIRED_AUTH_ATTRS;
  }

  @Override
  public String[] getRequiredRefreshAttrs() {
    return REQUIRED_REFRESH_ATTRS;
  }

  @Override
  public String convertTableauKeyToResponseKey(String tableauKey) {
    return m_accessTokenResponseMaps.getOrDefault(tableauKey,
        m_refreshTokenResponseMaps.getOrDefault(tableauKey, tableauKey));
  }

  @Override
  public Map<String, String> getCapabilities() {
    return m_capabilities;
  }

  @Override
  public String getCapability(String capability) {
    return m_capabilities.get(capability);
  }

  @Override
  public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
    switch (requestType) {
      case AUTHORIZATION_CODE:
        return new HashSet<>(m_accessTokenResponseMaps.keySet());
      case REFRESH_TOKEN:
        return new HashSet<>(m_refreshTokenResponseMaps.keySet());
      default:
        return new HashSet<>();
    }
  }
}
