/*
 * Holds the string keys that name connection attribute values: the class, protocol id,
 * authentication and impersonation settings, JDBC properties, a custom fetch size and the OData
 * version.
 */
package com.elverel.util;

public class DataConnectionAttributes {
  public static final String ATTR_CLASS = "class";
  public static final String ATTR_PROTOCOL_ID = ":protocol-id";
  public static final String ATTR_AUTHENTICATION = "authentication";
  public static final String ATTR_WORKGROUP_AUTH_MODE = "workgroup-auth-mode";
  public static final String ATTR_GSS_TOKEN_NAME = "gss-token-name";
  public static final String ATTR_IMPERSONATE_USER = ":workgroup-auth-user";
  public static final String ATTR_JDBC_PROPERTIES = "jdbcproperties";
  public static final String ATTR_FETCH_SIZE_CUSTOM = "fetch-size-custom";
  public static final String ATTR_ODATA_VERSION = "odata-version";
}
