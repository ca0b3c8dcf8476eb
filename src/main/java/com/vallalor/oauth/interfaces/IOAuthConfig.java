package com.vallalor.oauth.interfaces;

import com.vallalor.oauth.constants.OAuthConstants;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IOAuthConfig {
  String getClientID(String oauthEntity);

  String getClientSecret(String oauthEntity);

  String[] getScopes();

  String[] getRedirectUris(String oauthEntity);

  String getAuthUri();

  String getTokenUri();

  String[] getRequiredAuthAttrs();

  String[] getRequiredRefreshAttrs();

  String convertTableauKeyToResponseKey(String tableauKey);

  Map<String, String> getCapabilities();

  String getCapability(String capability);

  default boolean getCapabilityValue(String capability) {
    return Boolean.parseBoolean(getCapability(capability));
  }

  Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType type);

  /**
   * @return null if provider doesn't have a userinfo endpoint or implements a similar method.
   */
  String getUserInfoUri();

  default String getInstanceUrlValidationRegex() {
    return null;
  }

  /**
   * return the required refresh token attributes or the provided and required refresh attributes
   * from the request. This is used to test if the required attributes were produced in the token
   * response
   *
   * @param providedAttributes the attributes sent in the refresh request
   * @return a list of attributes that should be in the response
   */
  default List<String> getRequiredOrExistingRefreshAttrs(Map<String, String> providedAttributes) {
    return Arrays.asList(getRequiredRefreshAttrs());
  }
}
