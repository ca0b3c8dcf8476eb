package com.vallalor.oauth.configs;

/**
 * IOAuthConfig for Azure Data Lake Storage Gen2. The access token is for Azure Storage, so
 * there is no userinfo endpoint to call with it.
 */
public class AzureDataLakeStorageGen2OAuthConfig extends MicrosoftOAuthConfig {
  public AzureDataLakeStorageGen2OAuthConfig() {
    super(null, "https://storage.azure.com/user_impersonation");
  }
}
