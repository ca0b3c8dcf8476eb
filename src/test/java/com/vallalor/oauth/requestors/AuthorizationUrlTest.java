package com.vallalor.oauth.requestors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.service.OAuthConfigRegistry;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.oauth.utils.PKCEHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthorizationUrlTest {
  private static final String REDIRECT = "http://localhost:55556/Callback";

  static IOAuthConfig pluginConfig(String authUri, String capabilities, String extra) {
    return OAuthConfigRegistry.parseOAuthConfig("<pluginOAuthConfig><dbclass>plugin-test</dbclass>"
        + "<clientIdDesktop>plugin-client</clientIdDesktop><clientSecretDesktop>plugin-secret</clientSecretDesktop>"
        + "<redirectUrisDesktop>" + REDIRECT + "</redirectUrisDesktop>"
        + "<authUri>" + authUri + "</authUri><scopes>openid</scopes><scopes>email</scopes>"
        + "<capabilities>" + capability("OAUTH_CAP_REQUIRE_PKCE") + capability("OAUTH_CAP_SUPPORTS_STATE")
        + capability("OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD") + capabilities + "</capabilities>" + extra
        + "</pluginOAuthConfig>");
  }

  static String capability(String name) {
    return "<entry><key>" + name + "</key><value>true</value></entry>";
  }

  static Map<String, String> attrs(String... keysAndValues) {
    Map<String, String> attrs = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      attrs.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return attrs;
  }

  private static AuthorizationCodeRequestUrl url(BaseOAuthRequestor requestor, Map<String, String> attrs)
      throws Exception {
    return requestor.createAuthorizationCodeRequestUrl(attrs,
        OAuthConfigRegistry.getOAuthConfig(attrs), REDIRECT).getRequestUrl();
  }

  @Test
  void pluginConfigUrlCarriesClientScopesPkceAndState() throws Exception {
    AuthorizationCodeRequestUrlWrapper wrapper = new BaseOAuthRequestor().createAuthorizationCodeRequestUrl(
        attrs("class", "plugin-test"), pluginConfig("https://idp.example.com/authorize", "", ""), REDIRECT);
    AuthorizationCodeRequestUrl url = wrapper.getRequestUrl();

    assertTrue(wrapper.getRequestUrlString().startsWith("https://idp.example.com/authorize?"));
    assertEquals("plugin-client", url.getClientId());
    assertEquals(REDIRECT, url.getRedirectUri());
    assertEquals("openid email", url.getScopes());
    assertEquals(PKCEHelper.generateCodeChallenge(wrapper.getCodeVerifier()), url.get("code_challenge"));
    assertEquals("S256", url.get("code_challenge_method"));
    assertFalse(url.getState().isEmpty());
    assertEquals(BaseOAuthRequestor.AuthUrlValidationResult.UNKNOWN, wrapper.getValidationStatus());
  }

  @Test
  void customDomainUrlIsCheckedAgainstTheConfigRegex() throws Exception {
    IOAuthConfig config = pluginConfig("/oauth/authorize", capability("OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN"),
        "<instanceUrlValidationRegex>^https://[a-z]+\\.example\\.com$</instanceUrlValidationRegex>");
    BaseOAuthRequestor requestor = new BaseOAuthRequestor();

    AuthorizationCodeRequestUrlWrapper valid = requestor.createAuthorizationCodeRequestUrl(
        attrs("class", "plugin-test", "instanceurl", "https://acme.example.com"), config, REDIRECT);
    assertTrue(valid.getRequestUrlString().startsWith("https://acme.example.com/oauth/authorize?"));
    assertEquals(BaseOAuthRequestor.AuthUrlValidationResult.VALID, valid.getValidationStatus());
    assertEquals(BaseOAuthRequestor.AuthUrlValidationResult.INVALID, requestor.createAuthorizationCodeRequestUrl(
        attrs("class", "plugin-test", "instanceurl", "https://acme.evil.org"), config, REDIRECT).getValidationStatus());
    assertThrows(IllegalArgumentException.class,
        () -> requestor.createAuthorizationCodeRequestUrl(attrs("class", "plugin-test"), config, REDIRECT));
  }

  @Test
  void salesforceAddsPromptAndLoginHintAndRefusesForeignInstanceUrl() throws Exception {
    SalesforceOAuthRequestor requestor = new SalesforceOAuthRequestor();
    AuthorizationCodeRequestUrl url = url(requestor, attrs("class", "salesforce", "CLIENTID", "sf-client",
        "instanceurl", "https://acme.my.salesforce.com", "username", "ada@acme.com"));

    assertTrue(url.build().startsWith("https://acme.my.salesforce.com/services/oauth2/authorize?"));
    assertEquals("login", url.get("prompt"));
    assertEquals("ada@acme.com", url.get("login_hint"));
    assertTrue(url(requestor, attrs("class", "salesforce", "CLIENTID", "sf-client"))
        .build().startsWith("https://login.salesforce.com/"));
    assertThrows(IllegalArgumentException.class, () -> url(requestor,
        attrs("class", "salesforce", "CLIENTID", "sf-client", "instanceurl", "https://acme.salesforce.com.evil.org")));
  }

  @Test
  void snowflakeAddsTheRoleToTheScope() throws Exception {
    SnowflakeOAuthRequestor requestor = new SnowflakeOAuthRequestor();
    Map<String, String> attrs = attrs("class", "snowflake", "CLIENTID", "sf-client",
        "instanceurl", "https://acct.snowflakecomputing.com");

    attrs.put("role", "analyst");
    assertEquals("refresh_token session:role:ANALYST", url(requestor, attrs).getScopes());
    attrs.put("role", "\"analyst\"");
    assertEquals("refresh_token session:role:analyst", url(requestor, attrs).getScopes());
    attrs.put("role", "\"data team\"");
    assertEquals("refresh_token session:role-encoded:data%20team", url(requestor, attrs).getScopes());
    attrs.put("oauth-config-id", "custom_idp");
    OAuthConfigRegistry.STATIC_CONFIG_MAP.put("snowflake:custom_idp", OAuthConfigRegistry.getOAuthConfig("snowflake", ""));
    assertEquals("refresh_token", url(requestor, attrs).getScopes());
  }

  @Test
  void slackAddsUserScope() throws Exception {
    AuthorizationCodeRequestUrl url = url(new SlackOAuthRequestor(),
        attrs("class", "slack", "CLIENTID", "slack-client", "USERSCOPES", "search:read, users:read"));
    assertEquals("search:read users:read", url.get("user_scope"));
  }

  @Test
  void tableauServerAddsDeviceFieldsAndRequiresDeviceId() throws Exception {
    TableauServerOAuthRequestor requestor = new TableauServerOAuthRequestor();
    Map<String, String> attrs = attrs("class", "tableau-server", "CLIENTID", "ts-client", "oauth-client", "desktop",
        "instanceurl", "https://tableau.example.com", "device_id", "d-1", "device_name", "laptop");
    AuthorizationCodeRequestUrl url = url(requestor, attrs);

    assertTrue(url.build().startsWith("https://tableau.example.com/oauth2/v1/auth?"));
    assertEquals("d-1", url.get("device_id"));
    assertEquals("laptop", url.get("device_name"));
    assertEquals("desktop", url.get("client_type"));
    attrs.remove("device_id");
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> url(requestor, attrs));
    assertTrue(e.getMessage().contains("device_id"));
  }
}
