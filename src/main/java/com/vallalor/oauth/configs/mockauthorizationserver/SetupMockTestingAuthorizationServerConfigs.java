package com.vallalor.oauth.configs.mockauthorizationserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads the mock testing authorization server's client configs, shipped as the resource
 * mock-testing-authorization-server-configs.json: for each provider, by client id, the values
 * (client_id, client_secret, scope, redirect_uri, invalid_request_attrs, instance_url) that the
 * mock configs answer.
 */
public class SetupMockTestingAuthorizationServerConfigs {
  private static final String RESOURCE = "/mock-testing-authorization-server-configs.json";

  /**
   * @param provider the mock provider: salesforce, box, dropbox, googledrive or onedrivesharepoint
   * @return the provider's client configs by client id, or null for another provider
   */
  public static JSONObject setUp(String provider) throws IOException, ParseException {
    try (InputStream in = SetupMockTestingAuthorizationServerConfigs.class.getResourceAsStream(RESOURCE)) {
      if (in == null) {
        throw new IOException("Resource not found: " + RESOURCE);
      }
      Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
      return (JSONObject) ((JSONObject) new JSONParser().parse(reader)).get(provider);
    }
  }
}
