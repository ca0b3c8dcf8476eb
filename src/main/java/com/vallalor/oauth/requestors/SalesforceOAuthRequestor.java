package com.vallalor.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.vallalor.oauth.configs.SalesforceOAuthConfig;
import com.vallalor.oauth.constants.OAuthConstants;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.service.OAuthConfigRegistry;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.oauth.utils.parsers.ClientConfigurationParser;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Salesforce-specific methods. Salesforce uses an identity URL
 * to fetch the username information instead of fetching directly.
 */
@Component
public class SalesforceOAuthRequestor extends BaseOAuthRequestor {

  private static final Logger LOGGER = LoggerFactory.getLogger(
    SalesforceOAuthRequestor.class);

  @Override
  public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig)
      throws java.io.IOException {
    LOGGER.info("Trying to get OAuth username for Salesforce.");
    String identityUrl = providedAttrs.get("identityurl");
    return getOAuthUsernameWithRetry(providedAttrs, identityUrl, oauthConfig);
  }

  /**
   * Creates a url for the user to direct to for authorization.
   */
  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
                                                                               IOAuthConfig oauthConfig, String redirectUri)
      throws NoSuchAlgorithmException, java.io.IOException {
    AuthorizationCodeRequestUrlWrapper url =
      super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
    url.getRequestUrl().set("prompt", SalesforceOAuthConfig.getForcePromptParam());
    // We only need to set the login_hint if the username is actually valid, otherwise
    // the oauth page will break in the browser.
    String loginHint = providedAttrs.get("username");
    if (!Strings.isNullOrEmpty(loginHint)) {
      url.getRequestUrl().set("login_hint", loginHint);
    }
    return url;

  }


  @Override
  protected AuthUrlValidationResult createOAuthRequestUri(
    StringBuilder baseUri,
    Map<String, String> providedAttrs,
    IOAuthConfig oauthConfig) {
    return createOAuthRequestUri(baseUri, providedAttrs, (SalesforceOAuthConfig) oauthConfig);
  }

  @Override
  protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs,
                                                             String authCode, String redirectUri) throws java.io.IOException {
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs);
    try {
      return exchangeAuthorizationCodeForTokensWithAttrs(providedConnectionAttrs, authCode, redirectUri, oauthConfig);
    } catch (java.io.IOException e) {
      LOGGER.trace("caught custom instanceUrl error: " + e.getMessage());
      LOGGER.info("Token request to custom instanceUrl failed, retry using production instanceUrl");
      try {
        return exchangeAuthorizationCodeForTokensWithConfig(providedConnectionAttrs, authCode, redirectUri, oauthConfig);
      } catch (java.io.IOException e1) {
        if (!(e instanceof InstanceUrlNotProvidedException)) {
          LOGGER.info("Token request to production/test instanceUrl failed, re-raising custom instanceUrl error");
          throw e;
        } else {
          throw e1;
        }
      }
    }
  }

  private TokenResponse exchangeAuthorizationCodeForTokensWithAttrs(Map<String, String> providedConnectionAttrs,
                                                                    String authCode, String redirectUri, IOAuthConfig oauthConfig)
      throws java.io.IOException {
    LOGGER.info("Token request to the provided connection attribute instanceUrl to retrieve oauth tokens");
    return exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs, (SalesforceOAuthConfig) oauthConfig, authCode, redirectUri, false, true);
  }

  private TokenResponse exchangeAuthorizationCodeForTokensWithConfig(Map<String, String> providedConnectionAttrs,
                                                                     String authCode, String redirectUri, IOAuthConfig oauthConfig)
      throws java.io.IOException {
    try {
      LOGGER.info("Token request to production instanceUrl to retrieve oauth tokens");
      return exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs, (SalesforceOAuthConfig) oauthConfig, authCode, redirectUri, false, false);
    } catch (java.io.IOException storedException) {
      LOGGER.info("Token request to production instanceUrl failed, retry using sandbox instanceUrl");
      try {
        return exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs, (SalesforceOAuthConfig) oauthConfig, authCode, redirectUri, true, false);
      } catch (java.io.IOException e2) {
        LOGGER.info("Token request to sandbox instanceUrl failed, re-raising production instanceUrl error");
        throw storedException;
      }
    }
  }

  @VisibleForTesting
  @Override
  public Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse, Map<String, String> providedAttrs) throws java.io.IOException {
    OAuthConstants.GrantType grantType = (OAuthConstants.GrantType) oauthTokenResponse.get("grant_type");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
    Set<String> requestedOAuthTokenKeyset = oauthConfig.getRequestedOAuthKeys(grantType);
    Map<String, String> result =
      super.extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedAttrs);

    // this value is not given back so manually set it to one hour
    result.put("access-token-expires-in", "3600");

    if (requestedOAuthTokenKeyset.contains("server")) {

      String instanceUrl = result.get("instanceurl");
      String server = new URL(instanceUrl).getHost();

      result.put("server", server);
    }
    if (requestedOAuthTokenKeyset.contains("CLIENTID")
        && (requestedOAuthTokenKeyset.contains("CLIENTSECRET"))) {
      LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
      result.put("CLIENTID",
        ClientConfigurationParser.getClientId(providedAttrs, oauthConfig));
      LOGGER.debug("Successfully put in the client id.");
      result.put("CLIENTSECRET",
        ClientConfigurationParser.getClientSecret(providedAttrs, oauthConfig));
      LOGGER.debug("Successfully put in the client secret.");
    }

    return result;
  }

  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttributes)
      throws java.io.IOException {
    try {
      return super.refreshToken(providedAttributes);
    } catch (java.io.IOException | RuntimeException e) {
      // retry once after a short randomized wait if the first attempt fails
      try {
        LOGGER.info("Salesforce token request failed, retrying");
        try {
          // apply a randomized wait time between (500, 3000) ms
          Thread.sleep((long)(Math.random() * 2500) + 500);
        } catch (InterruptedException ie) {
          LOGGER.warn("Thread sleep interrupted, exception: ", ie);
        }
        return super.refreshToken(providedAttributes);
      } catch (java.io.IOException | RuntimeException secondAttemptRE) {
        LOGGER.warn("Second Salesforce token request failed");
        throw secondAttemptRE;
      }
    }
  }

  /**
   * Salesforce is special in that we determine if a given constant is Prod or Test
   * based on the user input.
   *
   * @param providedConnectionAttrs received from connector
   * @param oauthConfig             that we should use for exchanging
   * @param authCode                the authorization code
   * @param redirectUri             the redirect uri
   * @param isSandbox               if this is a sandbox site or not
   * @param useProvidedInstanceUrl  if the instanceUrl from the connection attributes should be used
   */
  @VisibleForTesting
  protected TokenResponse exchangeAuthorizationCodeForTokensImpl(Map<String, String> providedConnectionAttrs,
                                                                 SalesforceOAuthConfig oauthConfig, String authCode, String redirectUri,
                                                                 boolean isSandbox, boolean useProvidedInstanceUrl) throws java.io.IOException {
    StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
    createOAuthRequestUriForAuthCodeTokenExchange(
      tokenUriBuilder,
      providedConnectionAttrs,
      oauthConfig,
      isSandbox,
      useProvidedInstanceUrl
    );
    String tokenUri = tokenUriBuilder.toString();
    return exchangeAuthorizationCodeForTokens(oauthConfig, tokenUri, providedConnectionAttrs, authCode, redirectUri);
  }

  private AuthUrlValidationResult createOAuthRequestUri(
      StringBuilder baseUri, Map<String, String> providedConnectionAttrs,
      SalesforceOAuthConfig oauthConfig) {

    LOGGER.info("Setting up the request url for Salesforce.");

    // Salesforce is special in that we determine if a given constant is Prod or Test
    // based on the user input. We now support custom domains by having the user put
    // in their instance url. If they do not provide a custom domain, we assume prod.
    String customDomainUrl = providedConnectionAttrs.get("instanceurl");

    if (customDomainUrl == null || customDomainUrl.isEmpty()) {
      LOGGER.debug("No instanceUrl provided, try to use the default one.");
      customDomainUrl = oauthConfig.getProductionInstanceUrl();
    }
    validateInstanceUrl(oauthConfig, customDomainUrl, false);
    buildRequestUri(baseUri, customDomainUrl);
    return AuthUrlValidationResult.VALID;
  }

  private void createOAuthRequestUriForAuthCodeTokenExchange(
      StringBuilder baseUri,
      Map<String, String> providedConnectionAttrs,
      SalesforceOAuthConfig oauthConfig,
      boolean isSandbox,
      boolean useProvidedInstanceUrl) throws java.io.IOException {

    LOGGER.info("Setting up the request url for Salesforce.");

    // Either use the instance url provided by the user or fall back to the
    // configured production or sandbox instance url.
    String customDomainUrl = providedConnectionAttrs.get("instanceurl");

    if (useProvidedInstanceUrl) {
      if (customDomainUrl == null || customDomainUrl.isEmpty()) {
        String errorMessage = "instanceUrl is not provided, retrying with the default one.";
        LOGGER.error(errorMessage);
        throw new InstanceUrlNotProvidedException(errorMessage);
      }
    } else {
      LOGGER.debug("No instanceUrl provided, now using the default one.");
      customDomainUrl = (isSandbox) ? oauthConfig.getSandboxInstanceUrl() : oauthConfig.getProductionInstanceUrl();
    }
    buildRequestUri(baseUri, customDomainUrl);
  }

  private void buildRequestUri(StringBuilder baseUri, String customDomainUrl) {
    LOGGER.debug(
      "Custom domain is supported. The instanceUrl being used for Salesforce is "
        + customDomainUrl);
    if (customDomainUrl.isEmpty()) {
      String msg = String.format(
        "Required attribute: %s is either missing or null.", "instanceurl");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    baseUri.insert(0, customDomainUrl);
  }

  // this exception only used fro retry logic to diff from a normal token request failure
  static class InstanceUrlNotProvidedException extends java.io.IOException {
    InstanceUrlNotProvidedException() {
      super();
    }

    InstanceUrlNotProvidedException(String message) {
      super(message);
    }

    InstanceUrlNotProvidedException(String message, Throwable cause) {
      super(message, cause);
    }

    InstanceUrlNotProvidedException(Throwable cause) {
      super(cause);
    }

  }

}
