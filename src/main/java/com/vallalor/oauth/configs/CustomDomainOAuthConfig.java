package com.vallalor.oauth.configs;

import com.vallalor.oauth.interfaces.IOAuthConfig;

/**
 * Base of the configs whose endpoints are paths under the instance url that the user gives
 * (OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN). The redirect uri comes with the connection attributes,
 * the username comes with the token response, and the token keys keep the response's names
 * except for the two tokens.
 */
public abstract class CustomDomainOAuthConfig implements IOAuthConfig {

  @Override
  public String[] getRedirectUris(String oauthEntity) {
    return null;
  }

  @Override
  public String convertTableauKeyToResponseKey(String tableauKey) {
    switch (tableauKey) {
      case "ACCESSTOKEN":
        return "access_token";
      case "REFRESHTOKEN":
        return "refresh_token";
      default:
        return tableauKey;
    }
  }

  @Override
  public String getUserInfoUri() {
    return null;
  }
}
