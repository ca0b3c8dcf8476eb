/*
 * A Google config that adds only the read-only Analytics scope to the shared Google scopes.
 */
package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for Google Analytics.
 */
public class GoogleAnalyticsOAuthConfig extends GoogleOAuthConfig {
  public GoogleAnalyticsOAuthConfig() {
    super("https://www.googleapis.com/auth/analytics.readonly");
  }
}
