/*
 * Holds an OAuth config whose fields JAXB fills from XML, and answers the IOAuthConfig queries
 * from those fields. Every oauthEntity argument is ignored, so the client id, secret and redirect
 * uris are the desktop ones whatever is asked. Token key mapping looks in the access token
 * response maps first, then in the refresh ones, which fall back to the access ones when empty.
 * The required attributes are fixed: class to authorize and ACCESSTOKEN to refresh.
 */
package com.vallalor.oauth.configs;

import com.google.common.net.InetAddresses;
import com.vallalor.oauth.constants.OAuthConstants;
import com.vallalor.oauth.interfaces.IOAuthConfig;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IOAuthConfig of a plugin connector, or a site's custom config: read with JAXB from the
 * oauth-config XML (root element pluginOAuthConfig, see OAuthConfigRegistry.parseOAuthConfig).
 * The client id, secret and redirect uris it holds are the desktop ones.
 */
@XmlRootElement(name = "pluginOAuthConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginOAuthConfig implements IOAuthConfig {
  private static final Logger LOGGER = LoggerFactory.getLogger(PluginOAuthConfig.class);
  /**
   * Both arrays are returned as they are, not copied, so every caller shares them.
   */
  private static final String[] REQUIRED_AUTH_ATTRS = {"class"};
  private static final String[] REQUIRED_REFRESH_ATTRS = {"ACCESSTOKEN"};

  @XmlElement(name = "dbclass")
  private String m_dbClass;
  @XmlElement(name = "oauthConfigId")
  private String m_oauthConfigId;
  @XmlElement(name = "configLabel")
  private String m_configLabel;
  @XmlElement(name = "clientIdDesktop")
  private String m_clientIdDesktop;
  @XmlElement(name = "clientSecretDesktop")
  private String m_clientSecretDesktop;
  @XmlElement(name = "redirectUrisDesktop")
  private List<String> m_redirectUrisDesktop = new ArrayList<>();
  @XmlElement(name = "authUri")
  private String m_authUri;
  @XmlElement(name = "tokenUri")
  private String m_tokenUri;
  @XmlElement(name = "userInfoUri")
  private String m_userInfoUri;
  @XmlElement(name = "instanceUrlValidationRegex")
  private String m_instanceUrlValidationRegex;
  /**
   * Starts empty, so getScopes gives an empty array when the XML has no scopes.
   */
  @XmlElement(name = "scopes")
  private List<String> m_scopes = new ArrayList<>();
  // JAXB reads a map from its entry/key/value elements; the wrapper names the element.
  @XmlElementWrapper(name = "capabilities")
  private HashMap<String, String> m_capabilities = new HashMap<>();
  @XmlElementWrapper(name = "accessTokenResponseMaps")
  private HashMap<String, String> m_accessTokenResponseMaps = new HashMap<>();
  @XmlElementWrapper(name = "refreshTokenResponseMaps")
  private HashMap<String, String> m_refreshTokenResponseMaps = new HashMap<>();

  /**
   * Empty when the XML has no dbclass element.
   */
  public Optional<String> getDbClass() {
    return Optional.ofNullable(m_dbClass);
  }

  public String getOAuthConfigId() {
    return m_oauthConfigId;
  }

  public String getConfigLabel() {
    return m_configLabel;
  }

  /**
   * The desktop redirect uris must be loopback urls (localhost, 127.0.0.1 or [::1]): the
   * code is received on this machine.
   *
   * @return true when every desktop redirect uri is a loopback url
   */
  public boolean isRedirectUrlsValidForDesktop() {
    // An empty list passes, since the loop never runs; each uri is trimmed before it is parsed.
    for (String redirectUri : m_redirectUrisDesktop) {
      try {
        String host = new URI(redirectUri.trim()).getHost();
        boolean loopback = host != null && ("localhost".equalsIgnoreCase(host)
            || (InetAddresses.isUriInetAddress(host) && InetAddresses.forUriString(host).isLoopbackAddress()));
        if (!loopback) {
          LOGGER.error("Desktop redirect uri is not a loopback url: " + redirectUri);
          return false;
        }
      } catch (URISyntaxException e) {
        // One unparsable uri fails the whole check at once.
        LOGGER.error("Desktop redirect uri is not a valid url: " + redirectUri);
        return false;
      }
    }
    return true;
  }

  @Override
  public String getClientID(String oauthEntity) {
    return m_clientIdDesktop;
  }

  @Override
  public String getClientSecret(String oauthEntity) {
    return m_clientSecretDesktop;
  }

  @Override
  public String[] getScopes() {
    // toArray builds a new array on each call, so a caller's changes do not reach the list.
    return m_scopes.toArray(new String[0]);
  }

  @Override
  public String[] getRedirectUris(String oauthEntity) {
    // null rather than an empty array when none are set; OAuthLibraryGrpcService.codeReceiver
    // treats both alike.
    return m_redirectUrisDesktop.isEmpty() ? null : m_redirectUrisDesktop.toArray(new String[0]);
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
  public String getInstanceUrlValidationRegex() {
    return m_instanceUrlValidationRegex;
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
    // Lookup order is the access maps, then refreshTokenResponseMaps(), then the key itself.
    // Example: with access {ACCESSTOKEN: access_token} and refresh {REFRESHTOKEN: refresh_token},
    // ACCESSTOKEN gives access_token, REFRESHTOKEN gives refresh_token and USERNAME stays
    // USERNAME.
    return m_accessTokenResponseMaps.getOrDefault(tableauKey, refreshTokenResponseMaps().getOrDefault(tableauKey, tableauKey));
  }

  @Override
  public Map<String, String> getCapabilities() {
    // The map itself is returned, so a caller's changes reach this config.
    return m_capabilities;
  }

  @Override
  public String getCapability(String capability) {
    // null when the XML sets no such capability.
    return m_capabilities.get(capability);
  }

  @Override
  public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
    // Each case builds a new set of the keys, so callers may change it; a refresh uses the same
    // fallback as convertTableauKeyToResponseKey, and any other grant type gets an empty set.
    switch (requestType) {
      case AUTHORIZATION_CODE:
        return new HashSet<>(m_accessTokenResponseMaps.keySet());
      case REFRESH_TOKEN:
        return new HashSet<>(refreshTokenResponseMaps().keySet());
      default:
        return new HashSet<>();
    }
  }

  // Without refreshTokenResponseMaps, the refresh response is read as the access token one.
  private Map<String, String> refreshTokenResponseMaps() {
    return m_refreshTokenResponseMaps.isEmpty() ? m_accessTokenResponseMaps : m_refreshTokenResponseMaps;
  }
}
