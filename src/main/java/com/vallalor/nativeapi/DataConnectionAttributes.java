/*
 * Keys and fixed values used in the string map of connection attributes that callers pass to the
 * OAuth service. For example, ClientConfigurationParser looks up the client id, secret, redirect
 * URI, scopes and OAuth entity under these keys. Lookups are exact string matches, so the mixed
 * letter cases and separators must be used exactly as written.
 */
package com.vallalor.nativeapi;

public class DataConnectionAttributes {
  public static final String ATTR_CLASS = "class";
  public static final String CLIENT_ID = "CLIENTID";
  public static final String CLIENT_SECRET = "CLIENTSECRET";
  public static final String ACCESSTOKEN = "ACCESSTOKEN";
  public static final String REFRESHTOKEN = "REFRESHTOKEN";
  public static final String OAUTH_SCOPES = "oauth-scopes";
  public static final String ATTR_REDIRECT_URI = "REDIRECT_URI";
  public static final String ATTR_INSTANCE_URL = "instanceurl";
  public static final String ID_TOKEN = "id-token";
  public static final String EXPIRES_IN = "access-token-expires-in";
  public static final String TOKEN_ISSUED_TIME = "access-token-issue-time";
  public static final String ATTR_USERNAME = "username";
  public static final String ATTR_IDENTITY_URL = "identityurl";
  public static final String ATTR_OAUTH_ENTITY = "oauth-client";
  public static final String ATTR_ROLE = "role";
  public static final String ATTR_SERVER = "server";
  /**
   * Values stored under ATTR_OAUTH_ENTITY; the parser passes that entity unchanged to the
   * IOAuthConfig lookups.
   */
  public static final String VALUE_OAUTH_ENTITY_SERVER_CUSTOM = "server-custom";
  public static final String VALUE_OAUTH_ENTITY_SERVER_PUBLIC = "public-server";
  public static final String VALUE_OAUTH_ENTITY_DESKTOP = "desktop";
  public static final String REQUEST_URL = "auth_code_request_url";
  public static final String MOCK_CLIENT_ID = "mock-testing-server-client-id";
  public static final String SERVICE_ACCOUNT_JSON = "service-account-json";
  /**
   * The leading colon is part of the key text, so a map lookup needs it as well.
   */
  public static final String SERVICE_ACCOUNT_FILE_PATH = ":service-account-file-path";
  public static final String OAUTH_CONFIG_ID = "oauthConfigId";
  public static final String ATTR_USE_GALOP = "use-galop";
  public static final String GALOP_URL = "galop_url";
}
