package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for Google Drive (class googledrive, or cloudfile:googledrive).
 */
public class GoogleDriveOAuthConfig extends GoogleOAuthConfig {
  public GoogleDriveOAuthConfig() {
    super("https://www.googleapis.com/auth/drive.readonly");
  }
}
