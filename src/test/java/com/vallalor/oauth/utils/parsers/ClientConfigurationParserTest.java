/*
 * Checks where ClientConfigurationParser takes a client id, secret, redirect uri and scopes from.
 * Connection attributes come first, a blank attribute falls back to the OAuth config, a mock
 * authorization server config overrides the attributes, and SharePoint connections get one extra
 * site scope derived from their server url.
 */
package com.vallalor.oauth.utils.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vallalor.oauth.configs.OneDriveSharePointOAuthConfig;
import com.vallalor.oauth.configs.mockauthorizationserver.MockAuthorizationServerDropboxOAuthConfig;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.service.OAuthConfigRegistry;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientConfigurationParserTest {
  /**
   * Plugin config for dbclass "plugin-parser" that holds only Desktop client values and two
   * separate scopes elements. It is parsed by OAuthConfigRegistry.parseOAuthConfig in the first
   * test.
   */
  private static final String XML = "<pluginOAuthConfig><dbclass>plugin-parser</dbclass>"
      + "<clientIdDesktop>config-client</clientIdDesktop><clientSecretDesktop>config-secret</clientSecretDesktop>"
      + "<redirectUrisDesktop>http://localhost:55556/Callback</redirectUrisDesktop>"
      + "<authUri>http://localhost:9000/authorize</authUri><tokenUri>http://localhost:9000/token</tokenUri>"
      + "<scopes>openid</scopes><scopes>email</scopes></pluginOAuthConfig>";

  @Test
  void attributesComeBeforeTheConfig() {
    IOAuthConfig config = OAuthConfigRegistry.parseOAuthConfig(XML);
    // "oauth-client" is "desktop", and the fallback values asserted below ("config-client",
    // "config-secret", the 55556 callback) are exactly the config's Desktop fields.
    Map<String, String> attrs = Map.of("oauth-client", "desktop", "CLIENTID", "attr-client",
        "CLIENTSECRET", "attr-secret", "REDIRECT_URI", "http://localhost:1234/Callback");
    assertEquals("attr-client", ClientConfigurationParser.getClientId(attrs, config));
    assertEquals("attr-secret", ClientConfigurationParser.getClientSecret(attrs, config));
    assertEquals("http://localhost:1234/Callback", ClientConfigurationParser.getRedirectUri(attrs, config));

    // A CLIENTID of one space counts as absent, so the config's value is returned. CLIENTSECRET
    // and REDIRECT_URI are missing entirely, and they fall back the same way.
    Map<String, String> blank = Map.of("oauth-client", "desktop", "CLIENTID", " ");
    assertEquals("config-client", ClientConfigurationParser.getClientId(blank, config));
    assertEquals("config-secret", ClientConfigurationParser.getClientSecret(blank, config));
    assertEquals("http://localhost:55556/Callback", ClientConfigurationParser.getRedirectUri(blank, config));
    // a built-in config holds no client id and no redirect uri
    assertNull(ClientConfigurationParser.getClientId(blank, new OneDriveSharePointOAuthConfig()));
    assertNull(ClientConfigurationParser.getRedirectUri(blank, new OneDriveSharePointOAuthConfig()));
  }

  @Test
  void theMockServerConfigWinsOverAttributes() {
    // System properties are global to the JVM, so the flag is cleared in the finally block to keep
    // it from reaching other tests.
    System.setProperty("oauthserver.useMockTestingAuthorizationServer", "true");
    try {
      IOAuthConfig config = new MockAuthorizationServerDropboxOAuthConfig();
      Map<String, String> attrs = Map.of("CLIENTID", "attr-client", "CLIENTSECRET", "attr-secret",
          "REDIRECT_URI", "http://localhost:1234/Callback");
      // With the mock-server flag set, all three values come from the mock Dropbox config even
      // though the attributes supply every one of them.
      assertEquals("dropbox_DefaultClient", ClientConfigurationParser.getClientId(attrs, config));
      assertEquals("mock-dropbox-secret", ClientConfigurationParser.getClientSecret(attrs, config));
      assertEquals("http://localhost:55556/Callback", ClientConfigurationParser.getRedirectUri(attrs, config));
    } finally {
      System.clearProperty("oauthserver.useMockTestingAuthorizationServer");
    }
  }

  @Test
  void scopesFromAttributesOrConfigWithTheSharePointSiteScope() throws MalformedURLException {
    IOAuthConfig config = new OneDriveSharePointOAuthConfig();
    // The "oauth-scopes" value is split at commas and each piece trimmed, so "Files.Read.All,
    // offline_access" yields two scopes with no leading space. There is no "server" attribute, so
    // no site scope is appended even for cdata_sharepoint.
    assertEquals(List.of("Files.Read.All", "offline_access"), ClientConfigurationParser.getScopes(
        Map.of("oauth-scopes", "Files.Read.All, offline_access", "class", "cdata_sharepoint"), config));
    // With no "oauth-scopes" attribute and a non-SharePoint class, the config's own scopes are
    // returned unchanged and in order.
    assertEquals(List.of(config.getScopes()), ClientConfigurationParser.getScopes(Map.of("class", "onedrive"), config));

    List<String> sharePoint = ClientConfigurationParser.getScopes(
        Map.of("class", "cdata_sharepoint", "server", "https://contoso.sharepoint.com/sites/sales"), config);
    assertEquals(config.getScopes().length + 1, sharePoint.size());
    assertEquals("https://contoso.sharepoint.com/AllSites.Manage", sharePoint.get(sharePoint.size() - 1));
  }
}
