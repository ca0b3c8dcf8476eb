package com.vallalor.oauth.constants;

/**
 * Endpoints of the mock testing authorization server, under the base url that the system
 * property oauthserver.mockTestingServerUrl gives (this machine by default).
 */
public class MockTestingServerConstants {
  public static final String BASE_URL =
      System.getProperty("oauthserver.mockTestingServerUrl", "http://localhost:8080");
  public static final String AUTH_URI = BASE_URL + "/authorize";
  public static final String TOKEN_URI = BASE_URL + "/token";
}
