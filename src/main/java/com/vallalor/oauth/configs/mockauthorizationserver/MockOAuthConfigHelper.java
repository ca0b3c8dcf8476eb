package com.vallalor.oauth.configs.mockauthorizationserver;

import com.vallalor.oauth.constants.MockTestingServerConstants;
import com.vallalor.oauth.interfaces.IOAuthConfig;

public class MockOAuthConfigHelper {
  public static final String DEFAULT_CLIENT = "DefaultClient";
  public static final String EXPIRED_AUTH_CODE_CLIENT = "Expired_Auth_Code_Client";
  public static final String EXPIRED_REFRESH_TOKEN_CLIENT = "Expired_Refresh_Token_Client";
  public static final String ACCESS_DENIED_CLIENT = "Access_Denied_Client";

  /**
   * Used to get the specified IOAuthConfig class which is used for the given testcase, i.e. mock-oauth-authorization-tests
   * mock authorization server tests
   *
   * Update the switch statement to return the MockAuthorizationServer<Connector>OauthConfig implementation
   * if you have overridden the getAuthUri/getTokenUri methods for a given connector/dataset if you're going to support
   * mock-oauth-authorization-tests testing.config.
   *
   * @return the MockTestOAuthConfiguration, or null when the class has no mock config
   */
  public static IOAuthConfig getMockOAuthConfig(final TestCaseIdentifier testCase) {
    final String dsClass = testCase.getDsClass();
    switch (dsClass) {
      case "salesforce":
        return new MockAuthorizationServerSalesforceOAuthConfig(testCase.getClientId());
      case "dropbox":
        return new MockAuthorizationServerDropboxOAuthConfig(testCase.getClientId());
      case "box":
        return new MockAuthorizationServerBoxOAuthConfig(testCase.getClientId());
      case "onedrivesharepoint":
        return new MockAuthorizationServerOneDriveSharePointOAuthConfig(testCase.getClientId());
      case "googledrive":
        return new MockAuthorizationServerGoogleDriveOAuthConfig(testCase.getClientId());
      default:
        return null;
    }
  }

  /**
   * Uses the values of the auth and token URI of IOAuthConfig to infer for whether or not
   * the testing-oauth-authorization-server was used to determine the values for the grabbed IOAuthConfig
   *
   * @param oauthConfig an IOAuthConfig instance
   * @return true when the IOAuthConfig has been overridden by the testing-oauth-authorization-server values
   */
  public static boolean isUsingMockTestingServer(final IOAuthConfig oauthConfig) {
    return oauthConfig.getAuthUri().equals(MockTestingServerConstants.AUTH_URI) &&
            oauthConfig.getTokenUri().equals(MockTestingServerConstants.TOKEN_URI);
  }

}
