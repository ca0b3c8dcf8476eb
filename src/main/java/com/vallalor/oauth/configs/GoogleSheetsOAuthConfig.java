/*
 * A Google config that adds the read-only Sheets and Drive scopes, in that order, after openid and
 * email.
 */
package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for Google Sheets.
 */
public class GoogleSheetsOAuthConfig extends GoogleOAuthConfig {
  public GoogleSheetsOAuthConfig() {
    super("https://www.googleapis.com/auth/spreadsheets.readonly", "https://www.googleapis.com/auth/drive.readonly");
  }
}
