package com.vallalor.oauth.requestors;

import static com.vallalor.oauth.requestors.AuthorizationUrlTest.attrs;
import static com.vallalor.oauth.requestors.AuthorizationUrlTest.capability;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.oauth.configs.SalesforceOAuthConfig;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.requestors.galop.GalopRefreshTokenRequestError;
import com.vallalor.oauth.service.OAuthConfigRegistry;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.oauth.utils.LoadBrowserHelper;
import com.vallalor.oauth.utils.receivers.AuthenticationCodeReceiver;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import signin.SignInServer;

/**
 * The code exchange, refresh and username against the sign-in stand-in.
 */
class SignInFlowTest {
  private static final String REDIRECT = "http://localhost:55556/Callback";
  private static SignInServer s_server;
  private static IOAuthConfig s_config;

  @BeforeAll
  static void startServer() throws Exception {
    s_server = new SignInServer("plugin-client", "plugin-secret", "ada@example.com");
    String url = s_server.getUrl();
    assertTrue(OAuthConfigRegistry.registerPluginOAuthConfig("plugin-flow", "<pluginOAuthConfig>"
        + "<dbclass>plugin-flow</dbclass><clientIdDesktop>plugin-client</clientIdDesktop>"
        + "<clientSecretDesktop>plugin-secret</clientSecretDesktop><redirectUrisDesktop>" + REDIRECT
        + "</redirectUrisDesktop><authUri>" + url + "/authorize</authUri><tokenUri>" + url + "/token</tokenUri>"
        + "<userInfoUri>" + url + "/userinfo</userInfoUri><scopes>openid</scopes><capabilities>"
        + capability("OAUTH_CAP_REQUIRE_PKCE") + capability("OAUTH_CAP_SUPPORTS_STATE")
        + capability("OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM") + "</capabilities><accessTokenResponseMaps>"
        + "<entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
        + "<entry><key>REFRESHTOKEN</key><value>refresh_token</value></entry></accessTokenResponseMaps>"
        + "</pluginOAuthConfig>"));
    s_config = OAuthConfigRegistry.getOAuthConfig("plugin-flow", "");
    OAuthConfigRegistry.STATIC_CONFIG_MAP.put("salesforce:loopback", new SalesforceOAuthConfig() {
      @Override
      public String getProductionInstanceUrl() {
        return s_server.getUrl();
      }

      @Override
      public String getInstanceUrlValidationRegex() {
        return "^http://127\\.0\\.0\\.1:";
      }
    });
  }

  @AfterAll
  static void stopServer() {
    s_server.close();
  }

  // What the browser does: follow the authorization url to the redirect, answer its code.
  private static String authorize(AuthorizationCodeRequestUrlWrapper wrapper) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) URI.create(wrapper.getRequestUrlString()).toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    assertEquals(302, connection.getResponseCode());
    String location = connection.getHeaderField("Location");
    assertTrue(location.endsWith("&state=" + wrapper.getRequestUrl().getState()));
    return location.replaceAll(".*[?&]code=([^&]+).*", "$1");
  }

  private static Map<String, String> signIn(BaseOAuthRequestor requestor, Map<String, String> attrs) throws Exception {
    AuthorizationCodeRequestUrlWrapper wrapper = requestor.createAuthorizationCodeRequestUrl(attrs,
        OAuthConfigRegistry.getOAuthConfig(attrs), REDIRECT);
    String code = authorize(wrapper);
    attrs.put(BaseOAuthRequestor.CODE_VERIFIER_ATTR, wrapper.getCodeVerifier());
    return requestor.getRequestedOAuthTokens(attrs, code, REDIRECT);
  }

  @Test
  void codeIsExchangedForTokensThatRefreshAndNameTheUser() throws Exception {
    BaseOAuthRequestor requestor = new BaseOAuthRequestor();
    Map<String, String> attrs = attrs("class", "plugin-flow");
    Map<String, String> tokens = signIn(requestor, attrs);

    assertTrue(tokens.keySet().containsAll(
        java.util.List.of("ACCESSTOKEN", "REFRESHTOKEN", "access-token-issue-time", "access-token-expires-in")));
    attrs.put("ACCESSTOKEN", tokens.get("ACCESSTOKEN"));
    assertEquals("ada@example.com", requestor.getOAuthUsername(attrs, s_config));

    attrs.put("REFRESHTOKEN", tokens.get("REFRESHTOKEN"));
    Map<String, String> refreshed = requestor.refreshToken(attrs);
    assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
    attrs.put("REFRESHTOKEN", "unknown");
    assertThrows(java.io.IOException.class, () -> requestor.refreshToken(attrs));
  }

  @Test
  void mockIdpCodeIsUnpackedWithoutHttp() throws Exception {
    String code = Base64.getEncoder().encodeToString(("{\"origin\":\"tab-mock-idp\",\"secrets\":"
        + "{\"access_token\":\"mock-access\",\"refresh_token\":\"mock-refresh\"}}").getBytes(StandardCharsets.UTF_8));
    Map<String, String> tokens = new BaseOAuthRequestor().getRequestedOAuthTokens(attrs("class", "plugin-flow"), code,
        REDIRECT);
    assertEquals("mock-access", tokens.get("ACCESSTOKEN"));
    assertEquals("mock-refresh", tokens.get("REFRESHTOKEN"));
  }

  @Test
  void salesforceFallsBackFromFailingInstanceUrlAndReadsIdentity() throws Exception {
    SalesforceOAuthRequestor requestor = new SalesforceOAuthRequestor();
    Map<String, String> attrs = attrs("class", "salesforce", "oauth-config-id", "loopback",
        "CLIENTID", "plugin-client", "CLIENTSECRET", "plugin-secret");
    AuthorizationCodeRequestUrlWrapper wrapper = requestor.createAuthorizationCodeRequestUrl(attrs,
        OAuthConfigRegistry.getOAuthConfig(attrs), REDIRECT);
    String code = authorize(wrapper);
    attrs.put(BaseOAuthRequestor.CODE_VERIFIER_ATTR, wrapper.getCodeVerifier());
    Map<String, String> tokens;
    try (SignInServer other = new SignInServer("plugin-client", "plugin-secret", "eve@example.com")) {
      attrs.put("instanceurl", other.getUrl());
      tokens = requestor.getRequestedOAuthTokens(attrs, code, REDIRECT);
    }

    assertEquals(s_server.getUrl(), tokens.get("instanceurl"));
    assertEquals("3600", tokens.get("access-token-expires-in"));
    attrs.putAll(tokens);
    assertEquals("ada@example.com", requestor.getOAuthUsername(attrs, OAuthConfigRegistry.getOAuthConfig(attrs)));
  }

  @Test
  void googleServiceAccountSignsInAtItsTokenUri() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String key = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(
        generator.generateKeyPair().getPrivate().getEncoded()) + "\\n-----END PRIVATE KEY-----\\n";
    String json = "{\"type\":\"service_account\",\"project_id\":\"p\",\"private_key_id\":\"k1\",\"private_key\":\""
        + key + "\",\"client_email\":\"robot@p.iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\""
        + s_server.getUrl() + "/token\"}";

    Map<String, String> tokens = new GoogleRequestor().refreshToken(
        attrs("class", "bigquery", "service-account-json", json));
    assertEquals("robot@p.iam.gserviceaccount.com", tokens.get("username"));
    assertEquals("robot@p.iam.gserviceaccount.com", new BaseOAuthRequestor().getOAuthUsername(
        attrs("ACCESSTOKEN", tokens.get("ACCESSTOKEN")), s_config));
  }

  @Test
  void galopRefreshesAndRaisesItsRefusal() throws Exception {
    Map<String, String> attrs = attrs("class", "plugin-flow");
    Map<String, String> tokens = signIn(new BaseOAuthRequestor(), attrs);
    attrs.put("galop_url", s_server.getUrl() + "/galop");
    attrs.put("REFRESHTOKEN", tokens.get("REFRESHTOKEN"));
    GalopRequestor requestor = new GalopRequestor();

    Map<String, String> refreshed = requestor.refreshToken(attrs);
    assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
    attrs.put("REFRESHTOKEN", "unknown");
    GalopRefreshTokenRequestError error = assertThrows(GalopRefreshTokenRequestError.class,
        () -> requestor.refreshToken(attrs));
    assertEquals("unknown refresh token", error.getDetails());
  }

  @Test
  void receiverGetsTheCodeAfterTheBrowserOpensTheUrl() throws Exception {
    AuthenticationCodeReceiver receiver = new AuthenticationCodeReceiver("localhost", -1, "/Callback");
    receiver.startServer();
    try {
      BaseOAuthRequestor requestor = new BaseOAuthRequestor();
      Map<String, String> attrs = attrs("class", "plugin-flow");
      AuthorizationCodeRequestUrlWrapper wrapper = requestor.createAuthorizationCodeRequestUrl(attrs, s_config,
          receiver.getRedirectUri());
      LoadBrowserHelper.loadAuthBrowserPage(wrapper.getRequestUrl());
      Map<String, String> result = receiver.waitForResult(30, TimeUnit.SECONDS);

      assertEquals(wrapper.getRequestUrl().getState(), result.get("state"));
      attrs.put(BaseOAuthRequestor.CODE_VERIFIER_ATTR, wrapper.getCodeVerifier());
      assertTrue(requestor.getRequestedOAuthTokens(attrs, result.get("code"), receiver.getRedirectUri())
          .containsKey("ACCESSTOKEN"));
      // The browser shows the page: nothing downloads it into the working directory.
      try (DirectoryStream<Path> pages = Files.newDirectoryStream(Paths.get(""), "authorize?*")) {
        assertFalse(pages.iterator().hasNext());
      }
    } finally {
      receiver.stopServer();
    }
  }
}
