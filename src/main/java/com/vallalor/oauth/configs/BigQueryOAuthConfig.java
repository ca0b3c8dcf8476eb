package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for Google BigQuery (classes bigquery and googlebigquery).
 */
public class BigQueryOAuthConfig extends GoogleOAuthConfig {
  public BigQueryOAuthConfig() {
    super("https://www.googleapis.com/auth/bigquery");
  }
}
