package com.vallalor.oauth.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.oauth.configs.GoogleDriveOAuthConfig;
import com.vallalor.oauth.configs.PluginOAuthConfig;
import com.vallalor.oauth.configs.SalesforceOAuthConfig;
import com.vallalor.oauth.configs.SnowflakeOAuthConfig;
import com.vallalor.oauth.configs.mockauthorizationserver.MockAuthorizationServerBoxOAuthConfig;
import com.vallalor.oauth.constants.Capabilities;
import com.vallalor.oauth.constants.MockTestingServerConstants;
import com.vallalor.oauth.constants.OAuthConstants.GrantType;
import com.vallalor.oauth.interfaces.IOAuthConfig;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OAuthConfigRegistryTest {
  static final String PLUGIN_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
      + "<pluginOAuthConfig>\n"
      + "  <dbclass>%s</dbclass>\n"
      + "  <oauthConfigId>custom_idp</oauthConfigId>\n"
      + "  <configLabel>My IdP</configLabel>\n"
      + "  <clientIdDesktop>desktop-client</clientIdDesktop>\n"
      + "  <redirectUrisDesktop>http://localhost:55556/Callback</redirectUrisDesktop>\n"
      + "  <redirectUrisDesktop>%s</redirectUrisDesktop>\n"
      + "  <authUri>http://localhost:9000/authorize</authUri>\n"
      + "  <tokenUri>http://localhost:9000/token</tokenUri>\n"
      + "  <scopes>openid</scopes>\n"
      + "  <scopes>email</scopes>\n"
      + "  <capabilities>\n"
      + "    <entry><key>OAUTH_CAP_REQUIRE_PKCE</key><value>true</value></entry>\n"
      + "    <entry><key>OAUTH_CAP_SUPPORTS_STATE</key><value>false</value></entry>\n"
      + "  </capabilities>\n"
      + "  <accessTokenResponseMaps>\n"
      + "    <entry><key>ACCESSTOKEN</key><value>access_token</value></entry>\n"
      + "    <entry><key>REFRESHTOKEN</key><value>refresh_token</value></entry>\n"
      + "    <entry><key>username</key><value>user_name</value></entry>\n"
      + "  </accessTokenResponseMaps>\n"
      + "</pluginOAuthConfig>\n";

  static String pluginXml(String dbClass, String secondRedirectUri) {
    return String.format(PLUGIN_XML, dbClass, secondRedirectUri);
  }

  @Test
  void servesTheStaticConfigsByClassConfigIdAndCloudfileProvider() {
    assertInstanceOf(SalesforceOAuthConfig.class, OAuthConfigRegistry.getOAuthConfig(Map.of("class", "salesforce")));
    assertInstanceOf(SnowflakeOAuthConfig.class,
        OAuthConfigRegistry.getOAuthConfig(Map.of("class", "snowflake", "oauth-config-id", "default")));
    IOAuthConfig drive = OAuthConfigRegistry.getOAuthConfig(Map.of("class", "cloudfile:googledrive"));
    assertInstanceOf(GoogleDriveOAuthConfig.class, drive);
    assertEquals("https://oauth2.googleapis.com/token", drive.getTokenUri());
    assertEquals("id_token", drive.convertTableauKeyToResponseKey("id-token"));
    assertTrue(drive.getRequestedOAuthKeys(GrantType.AUTHORIZATION_CODE).contains("REFRESHTOKEN"));
    assertFalse(drive.getRequestedOAuthKeys(GrantType.REFRESH_TOKEN).contains("REFRESHTOKEN"));

    NoSuchElementException e = assertThrows(NoSuchElementException.class,
        () -> OAuthConfigRegistry.getOAuthConfig(Map.of("class", "no-such-class", "oauth-config-id", "x")));
    assertTrue(e.getMessage().contains("no-such-class:x"));
  }

  @Test
  void registersAPluginConfigAndServesIt() {
    String xml = pluginXml("plugin-registered", "http://[::1]:55557/Callback");
    assertTrue(OAuthConfigRegistry.registerPluginOAuthConfig("plugin-registered:custom_idp", xml));

    PluginOAuthConfig config = (PluginOAuthConfig) OAuthConfigRegistry.getOAuthConfig(
        Map.of("class", "plugin-registered", "oauth-config-id", "custom_idp"));
    assertEquals("plugin-registered", config.getDbClass().get());
    assertEquals("custom_idp", config.getOAuthConfigId());
    assertEquals("My IdP", config.getConfigLabel());
    assertEquals("http://localhost:9000/authorize", config.getAuthUri());
    assertEquals("http://localhost:9000/token", config.getTokenUri());
    assertNull(config.getUserInfoUri());
    assertArrayEquals(new String[] {"openid", "email"}, config.getScopes());
    assertArrayEquals(new String[] {"http://localhost:55556/Callback", "http://[::1]:55557/Callback"},
        config.getRedirectUris("desktop"));
    assertEquals("desktop-client", config.getClientID("desktop"));
    assertTrue(config.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRE_PKCE));
    assertFalse(config.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_STATE));
    assertEquals("user_name", config.convertTableauKeyToResponseKey("username"));
    // without refreshTokenResponseMaps the refresh grant asks for the access token keys
    Set<String> keys = Set.of("ACCESSTOKEN", "REFRESHTOKEN", "username");
    assertEquals(keys, config.getRequestedOAuthKeys(GrantType.AUTHORIZATION_CODE));
    assertEquals(keys, config.getRequestedOAuthKeys(GrantType.REFRESH_TOKEN));
  }

  @Test
  void refusesNonLoopbackDesktopRedirectsAndDoctypes() {
    assertFalse(OAuthConfigRegistry.registerPluginOAuthConfig("plugin-remote",
        pluginXml("plugin-remote", "http://idp.example.com:55557/Callback")));
    assertNull(OAuthConfigRegistry.getOAuthConfig("plugin-remote", ""));

    String doctype = pluginXml("plugin-doctype", "http://127.0.0.1:55557/Callback").replace("<pluginOAuthConfig>",
        "<!DOCTYPE pluginOAuthConfig [<!ENTITY x \"y\">]>\n<pluginOAuthConfig>");
    assertFalse(OAuthConfigRegistry.registerPluginOAuthConfig("plugin-doctype", doctype));
    assertNull(OAuthConfigRegistry.getOAuthConfig("plugin-doctype", ""));
  }

  @Test
  void mockModeServesTheMockConfigFromTheJson() {
    System.setProperty("oauthserver.useMockTestingAuthorizationServer", "true");
    try {
      IOAuthConfig config = OAuthConfigRegistry.getOAuthConfig(
          Map.of("class", "box", "mock-testing-server-client-id", "box_DefaultClient"));
      assertInstanceOf(MockAuthorizationServerBoxOAuthConfig.class, config);
      assertEquals("box_DefaultClient", config.getClientID("desktop"));
      assertEquals("mock-box-secret", config.getClientSecret("desktop"));
      assertArrayEquals(new String[] {"root_readonly"}, config.getScopes());
      assertArrayEquals(new String[] {"http://localhost:55556/Callback"}, config.getRedirectUris("desktop"));
      assertEquals(MockTestingServerConstants.AUTH_URI, config.getAuthUri());
      // invalid_request_attrs are taken out of the requested keys
      Set<String> keys = config.getRequestedOAuthKeys(GrantType.AUTHORIZATION_CODE);
      assertTrue(keys.contains("ACCESSTOKEN"));
      assertFalse(keys.contains("access-token-issue-time"));

      // the default client, and a class without a mock config
      assertEquals("box_DefaultClient", OAuthConfigRegistry.getOAuthConfig(Map.of("class", "box")).getClientID(null));
      assertThrows(NoSuchElementException.class, () -> OAuthConfigRegistry.getOAuthConfig(Map.of("class", "slack")));
    } finally {
      System.clearProperty("oauthserver.useMockTestingAuthorizationServer");
    }
  }
}
