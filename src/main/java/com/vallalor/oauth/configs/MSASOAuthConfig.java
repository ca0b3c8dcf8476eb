package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for Azure Analysis Services (class msolap). The access token is for Analysis
 * Services, so there is no userinfo endpoint to call with it.
 */
public class MSASOAuthConfig extends MicrosoftOAuthConfig {
  public MSASOAuthConfig() {
    super(null, "https://*.asazure.windows.net/.default");
  }
}
