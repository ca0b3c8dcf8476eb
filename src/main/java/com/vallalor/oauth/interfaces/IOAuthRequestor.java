package com.vallalor.oauth.interfaces;

import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * What a caller does with a requestor: build the authorization URL, obtain the requested tokens
 * for an authorization code, refresh them, and read the OAuth username.
 */
public interface IOAuthRequestor {
  AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
      IOAuthConfig oauthConfig, String redirectUri) throws NoSuchAlgorithmException, IOException;

  /**
   * Exchange the authorization code and answer the tokens that the config asks for.
   */
  Map<String, String> getRequestedOAuthTokens(Map<String, String> providedAttrs, String authCode,
      String redirectUri) throws IOException;

  Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException;

  String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException;
}
