package com.vallalor.oauth.configs;

import com.vallalor.oauth.constants.Capabilities;

/**
 * IOAuthConfig for Salesforce: the endpoints are paths under the instance url (the user's
 * custom domain, else the production or the sandbox login url, see SalesforceOAuthRequestor).
 * The username is read from the identity url that the token response gives.
 */
public class SalesforceOAuthConfig extends StaticOAuthConfig {
  private static final String PRODUCTION_INSTANCE_URL = "https://login.salesforce.com";
  private static final String SANDBOX_INSTANCE_URL = "https://test.salesforce.com";
  private static final String INSTANCE_URL_VALIDATION_REGEX =
      "^https://([\\w-]+\\.)*(salesforce\\.com|force\\.com|cloudforce\\.com|database\\.com)(:\\d+)?(/.*)?$";

  public SalesforceOAuthConfig() {
    this("api", "refresh_token");
  }

  protected SalesforceOAuthConfig(String... scopes) {
    super("/services/oauth2/authorize",
        "/services/oauth2/token",
        null,
        scopes,
        capabilities(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, Capabilities.OAUTH_CAP_REQUIRE_PKCE,
            Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, Capabilities.OAUTH_CAP_SUPPORTS_STATE),
        with(TOKENS_RESPONSE_MAPS, "instanceurl", "instance_url", "identityurl", "id"),
        with(ACCESS_TOKEN_RESPONSE_MAPS, "instanceurl", "instance_url"));
  }

  /**
   * @return the prompt that makes Salesforce ask for the login every time, so that the user
   * can choose the org.
   */
  public static String getForcePromptParam() {
    return "login";
  }

  public String getProductionInstanceUrl() {
    return PRODUCTION_INSTANCE_URL;
  }

  public String getSandboxInstanceUrl() {
    return SANDBOX_INSTANCE_URL;
  }

  @Override
  public String getInstanceUrlValidationRegex() {
    return INSTANCE_URL_VALIDATION_REGEX;
  }
}
