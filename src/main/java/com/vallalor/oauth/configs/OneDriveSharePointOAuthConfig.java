package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for OneDrive and SharePoint Online, through Microsoft Graph.
 */
public class OneDriveSharePointOAuthConfig extends MicrosoftOAuthConfig {
  public OneDriveSharePointOAuthConfig() {
    super("https://graph.microsoft.com/oidc/userinfo", "User.Read", "Files.Read.All", "Sites.Read.All");
  }
}
