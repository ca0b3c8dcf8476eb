package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for Salesforce Data Cloud (classes salesforce-genie and tuaSemanticLayer):
 * Salesforce's config with the Data Cloud scopes.
 */
public class SalesforceGenieOAuthConfig extends SalesforceOAuthConfig {
  public SalesforceGenieOAuthConfig() {
    super("api", "refresh_token", "cdp_query_api", "cdp_profile_api");
  }
}
