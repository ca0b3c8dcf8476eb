/*
 * Extends the base authorization URL with device_id and device_name, both required, and copies the
 * optional oauth-client attribute in as client_type. Missing required attributes throw
 * IllegalArgumentException only after the base URL has been built, so nothing partial is returned.
 */
package com.vallalor.oauth.requestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.utils.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TableauServerOAuthRequestor extends BaseOAuthRequestor {

  private static final Logger LOGGER = LoggerFactory.getLogger(
    TableauServerOAuthRequestor.class);


  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
                                                                              IOAuthConfig oauthConfig, String redirectUri)
      throws NoSuchAlgorithmException, IOException {
    AuthorizationCodeRequestUrlWrapper url =
      super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);

    AuthorizationCodeRequestUrl requestUrl = url.getRequestUrl();

    // These parameters are server-specific; they are required and passed along
    // with the authorization request.
    String deviceId = providedAttrs.get("device_id");
    // Null and empty values are rejected alike, and device_id is checked before device_name.
    if (deviceId == null || deviceId.isEmpty()) {
      String msg = String.format(
              "Required attribute: %s is either missing or null.", "device_id");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    // Set only after validation, so the parameter is never empty.
    requestUrl.set("device_id", deviceId);

    String deviceName = providedAttrs.get("device_name");
    // The same check as for device_id, so a call missing both attributes reports only device_id.
    if (deviceName == null || deviceName.isEmpty()) {
      String msg = String.format(
              "Required attribute: %s is either missing or null.", "device_name");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    requestUrl.set("device_name", deviceName);

    String oauthEntity = providedAttrs.get("oauth-client");
    // Unlike the device attributes, this one is optional; when it is absent or empty, no
    // client_type is sent.
    if (oauthEntity != null && !oauthEntity.isEmpty()) {
      requestUrl.set("client_type", oauthEntity);
    }
    return url;
  }
}
