package com.vallalor.oauth.constants;

public class OAuthConstants {
  /**
   * The grant a token request is made with.
   */
  public enum GrantType {
    AUTHORIZATION_CODE,
    REFRESH_TOKEN
  }
}
