/*
 * Runs the authorization code flow for any IOAuthConfig. createAuthorizationCodeRequestUrl builds
 * the login url and a PKCE code verifier. getRequestedOAuthTokens and refreshToken post to the
 * config's token endpoint, which is prefixed with the instance url where the config allows custom
 * domains. Both pass the response through extractRequestedOAuthTokensFromResponse, which keeps
 * only the keys the config asks for. getOAuthUsername reads the userinfo endpoint with the access
 * token. The config for token calls is looked up from the attributes through OAuthConfigRegistry
 * rather than passed in.
 */
package com.vallalor.oauth.requestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.common.base.Strings;
import com.vallalor.oauth.constants.Capabilities;
import com.vallalor.oauth.constants.OAuthConstants;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.interfaces.IOAuthRequestor;
import com.vallalor.oauth.service.OAuthConfigRegistry;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.oauth.utils.HttpsProxyHelper;
import com.vallalor.oauth.utils.OAuthAttrsHelper;
import com.vallalor.oauth.utils.PKCEHelper;
import com.vallalor.oauth.utils.parsers.ClientConfigurationParser;
import com.vallalor.oauth.utils.parsers.MockAuthCodeParser;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The standard authorization code flow: builds the authorization url, exchanges the code at the
 * config's token endpoint, refreshes the tokens and reads the username from the userinfo endpoint.
 * Provider-specific requestors override parts of it.
 */
@Component("baseOAuthRequestor")
public class BaseOAuthRequestor implements IOAuthRequestor {

  private static final Logger LOGGER = LoggerFactory.getLogger(BaseOAuthRequestor.class);

  protected static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

  /**
   * Attribute that carries the PKCE code verifier of the authorization url to the code exchange.
   */
  public static final String CODE_VERIFIER_ATTR = "code_verifier";

  // Keys of the userinfo/identity response that hold the username, in order of preference.
  private static final String[] USERNAME_KEYS = {"username", "preferred_username", "email", "name"};

  /**
   * How the instance url of an authorization url compares with the config's validation regex.
   */
  public enum AuthUrlValidationResult {
    UNKNOWN,
    VALID,
    INVALID
  }

  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
      IOAuthConfig oauthConfig, String redirectUri) throws NoSuchAlgorithmException, IOException {
    StringBuilder authUri = new StringBuilder(oauthConfig.getAuthUri());
    // Validation here runs with allowInvalid true, so a non-matching instance url still yields a
    // url; the INVALID result goes back in the wrapper for the caller to act on.
    AuthUrlValidationResult validationResult = createOAuthRequestUri(authUri, providedAttrs, oauthConfig);

    AuthorizationCodeRequestUrl requestUrl = new AuthorizationCodeRequestUrl(authUri.toString(),
        ClientConfigurationParser.getClientId(providedAttrs, oauthConfig));
    requestUrl.setRedirectUri(redirectUri);
    requestUrl.setScopes(ClientConfigurationParser.getScopes(providedAttrs, oauthConfig));

    // This stays empty when PKCE is not required; the token exchange sends a code_verifier only
    // when the attribute is non-empty, so an empty value means none is sent.
    String codeVerifier = "";
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_REQUIRE_PKCE)) {
      LOGGER.info("PKCE is required, adding the code challenge.");
      codeVerifier = PKCEHelper.createCodeVerifier();
      requestUrl.set("code_challenge", PKCEHelper.generateCodeChallenge(codeVerifier));
      // Without this capability the challenge is sent with no method parameter.
      if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD)) {
        requestUrl.set("code_challenge_method", "S256");
      }
    }
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_STATE)) {
      requestUrl.setState(PKCEHelper.createState());
    }
    return new AuthorizationCodeRequestUrlWrapper(requestUrl, codeVerifier, validationResult);
  }

  /**
   * Puts the instance url in front of the endpoint path in baseUri when the config supports custom domains.
   *
   * @return how the instance url checked against the config's regex; UNKNOWN without a custom domain
   */
  protected AuthUrlValidationResult createOAuthRequestUri(StringBuilder baseUri, Map<String, String> providedAttrs,
      IOAuthConfig oauthConfig) {
    // Without custom domain support the endpoint is used as given, so such configs must carry
    // absolute urls, as the Slack config does.
    if (!oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN)) {
      return AuthUrlValidationResult.UNKNOWN;
    }
    String instanceUrl = providedAttrs.get("instanceurl");
    if (Strings.isNullOrEmpty(instanceUrl)) {
      String msg = String.format("Required attribute: %s is either missing or null.", "instanceurl");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    // The check runs before the insert and cannot throw here, because allowInvalid is true; a
    // mismatch is only logged.
    AuthUrlValidationResult result = validateInstanceUrl(oauthConfig, instanceUrl, true);
    baseUri.insert(0, instanceUrl);
    return result;
  }

  /**
   * Checks the instance url against the config's instance url validation regex.
   *
   * @param allowInvalid when false an instance url that does not match is refused with an IllegalArgumentException
   * @return UNKNOWN when the config has no regex, else VALID or INVALID
   */
  protected AuthUrlValidationResult validateInstanceUrl(IOAuthConfig oauthConfig, String instanceUrl,
      boolean allowInvalid) {
    String regex = oauthConfig.getInstanceUrlValidationRegex();
    if (Strings.isNullOrEmpty(regex)) {
      return AuthUrlValidationResult.UNKNOWN;
    }
    // find() rather than matches(), so the regex must anchor itself with ^ and $ to check the
    // whole url; a null instance url counts as INVALID.
    if (instanceUrl != null && Pattern.compile(regex).matcher(instanceUrl).find()) {
      return AuthUrlValidationResult.VALID;
    }
    String msg = "The instance url " + instanceUrl + " does not match the validation regex of the oauth config.";
    LOGGER.warn(msg);
    if (!allowInvalid) {
      throw new IllegalArgumentException(msg);
    }
    return AuthUrlValidationResult.INVALID;
  }

  @Override
  public Map<String, String> getRequestedOAuthTokens(Map<String, String> providedAttrs, String authCode,
      String redirectUri) throws IOException {
    // A code that MockAuthCodeParser recognises yields its token response directly, and no request
    // is made.
    Optional<TokenResponse> mockedResponse = MockAuthCodeParser.tryParseAuthCode(authCode);
    TokenResponse response = mockedResponse.isPresent()
        ? mockedResponse.get() : exchangeAuthorizationCodeForTokens(providedAttrs, authCode, redirectUri);
    return extractRequestedOAuthTokensFromResponse(response, providedAttrs);
  }

  protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs,
      String authCode, String redirectUri) throws IOException {
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs);
    StringBuilder tokenUri = new StringBuilder(oauthConfig.getTokenUri());
    // The validation result is ignored here; the token url is prefixed with the instance url
    // exactly as the authorization url was.
    createOAuthRequestUri(tokenUri, providedConnectionAttrs, oauthConfig);
    return exchangeAuthorizationCodeForTokens(oauthConfig, tokenUri.toString(), providedConnectionAttrs, authCode,
        redirectUri);
  }

  /**
   * Posts the authorization code to tokenUri, with the client credentials placed as the config's capability says.
   */
  protected TokenResponse exchangeAuthorizationCodeForTokens(IOAuthConfig oauthConfig, String tokenUri,
      Map<String, String> providedConnectionAttrs, String authCode, String redirectUri) throws IOException {
    LOGGER.info("Exchanging the authorization code for tokens at {}", tokenUri);
    AuthorizationCodeTokenRequest.AuthorizationCodeTokenRequestBuilder builder =
        new AuthorizationCodeTokenRequest.AuthorizationCodeTokenRequestBuilder(HttpsProxyHelper.getHttpTransport(),
            JSON_FACTORY, new GenericUrl(tokenUri), redirectUri, authCode);
    builder.setClientAuthentication(oauthConfig,
        ClientConfigurationParser.getClientId(providedConnectionAttrs, oauthConfig),
        ClientConfigurationParser.getClientSecret(providedConnectionAttrs, oauthConfig));
    // This is the verifier returned with the authorization url, handed back by the caller under
    // CODE_VERIFIER_ATTR.
    String codeVerifier = providedConnectionAttrs.get(CODE_VERIFIER_ATTR);
    if (!Strings.isNullOrEmpty(codeVerifier)) {
      builder.setCodeVerifier(codeVerifier);
    }
    return builder.build().execute();
  }

  /**
   * Picks the tokens that the config requests for the response's grant type, by the config's key mappings,
   * plus the access token's issue time and lifetime.
   */
  public Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse,
      Map<String, String> providedAttrs) throws IOException {
    // The response carries a GrantType object under "grant_type". It selects the key set:
    // AUTHORIZATION_CODE takes the access token map's keys and REFRESH_TOKEN takes the refresh
    // map's keys, in StaticOAuthConfig.
    OAuthConstants.GrantType grantType = (OAuthConstants.GrantType) oauthTokenResponse.get("grant_type");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
    Map<String, String> result = new HashMap<>();
    for (String tableauKey : oauthConfig.getRequestedOAuthKeys(grantType)) {
      // For a Salesforce config "instanceurl" maps to "instance_url". For Slack "ACCESSTOKEN" maps
      // to "authed_user.access_token", a key of the flattened response. When the converter answers
      // null, the Tableau key itself is looked up.
      String responseKey = oauthConfig.convertTableauKeyToResponseKey(tableauKey);
      Object value = oauthTokenResponse.get(responseKey != null ? responseKey : tableauKey);
      if (value != null) {
        result.put(tableauKey, OAuthAttrsHelper.parseValueAsString(value));
      } else {
        // A missing value is only logged, so the result can lack requested keys and callers must
        // not assume every key is present.
        LOGGER.info("The token response holds no value for the requested key {}", tableauKey);
      }
    }
    // These two are added even when the config's key set omits them, as with Slack's empty refresh
    // map. putIfAbsent keeps any value the mapping already put under the same key.
    for (String key : new String[] {"access-token-issue-time", "access-token-expires-in"}) {
      Object value = oauthTokenResponse.get(key);
      if (value != null) {
        result.putIfAbsent(key, OAuthAttrsHelper.parseValueAsString(value));
      }
    }
    return result;
  }

  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
    // With no refresh token the call fails before any network request.
    String refreshToken = providedAttributes.get("REFRESHTOKEN");
    if (Strings.isNullOrEmpty(refreshToken)) {
      throw new IllegalArgumentException("No Refresh token to refresh was provided.");
    }
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);
    StringBuilder tokenUri = new StringBuilder(oauthConfig.getTokenUri());
    createOAuthRequestUri(tokenUri, providedAttributes, oauthConfig);

    RefreshTokenRequest.RefreshTokenRequestBuilder builder = new RefreshTokenRequest.RefreshTokenRequestBuilder(
        HttpsProxyHelper.getHttpTransport(), JSON_FACTORY, new GenericUrl(tokenUri.toString()), null, refreshToken);
    builder.setClientAuthentication(oauthConfig,
        ClientConfigurationParser.getClientId(providedAttributes, oauthConfig),
        ClientConfigurationParser.getClientSecret(providedAttributes, oauthConfig));
    // The scopes are sent again on refresh, taken from the attributes or the config as for the
    // authorization url.
    builder.setScopes(ClientConfigurationParser.getScopes(providedAttributes, oauthConfig));
    // The refresh response goes through the same extraction, so its grant type decides which
    // mapped keys come back.
    return extractRequestedOAuthTokensFromResponse(builder.build().execute(), providedAttributes);
  }

  @Override
  public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException {
    String userInfoUri = oauthConfig.getUserInfoUri();
    // Configs with no userinfo url, such as Salesforce and Snowflake, get null here; their
    // username, if any, comes from the token response mappings instead.
    if (Strings.isNullOrEmpty(userInfoUri)) {
      LOGGER.info("The oauth config has no userinfo endpoint.");
      return null;
    }
    return getOAuthUsernameWithRetry(providedAttrs, userInfoUri, oauthConfig);
  }

  /**
   * Reads the username at url with the access token; tries a second time when the first request fails.
   */
  protected String getOAuthUsernameWithRetry(Map<String, String> providedAttrs, String url, IOAuthConfig oauthConfig)
      throws IOException {
    // Exactly one retry: a failure of the second attempt propagates to the caller.
    try {
      return requestOAuthUsername(providedAttrs, url);
    } catch (IOException e) {
      LOGGER.warn("Reading the OAuth username failed, retrying once: {}", e.getMessage());
      return requestOAuthUsername(providedAttrs, url);
    }
  }

  private String requestOAuthUsername(Map<String, String> providedAttrs, String url) throws IOException {
    HttpRequest request = HttpsProxyHelper.getHttpTransport().createRequestFactory()
        .buildGetRequest(new GenericUrl(url));
    request.getHeaders().setAuthorization("Bearer " + providedAttrs.get("ACCESSTOKEN"));
    request.setParser(new JsonObjectParser(JSON_FACTORY));
    GenericJson userInfo = request.execute().parseAs(GenericJson.class);
    // The first non-null key wins: a response holding both email and name yields the email.
    for (String key : USERNAME_KEYS) {
      Object value = userInfo.get(key);
      if (value != null) {
        return value.toString();
      }
    }
    // This IOException also triggers the single retry in getOAuthUsernameWithRetry, so a response
    // with no username is requested twice before failing.
    throw new IOException("The userinfo response holds no username.");
  }
}
