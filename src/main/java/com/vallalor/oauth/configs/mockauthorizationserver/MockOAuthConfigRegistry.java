package com.vallalor.oauth.configs.mockauthorizationserver;

import com.vallalor.oauth.interfaces.IOAuthConfig;
import com.vallalor.oauth.service.OAuthConfigRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class, responsible for reading attributes provided in a mock test case,
 * and  for returning the specific IOAuthConfig, which overrides the auth & token uri.
 */
public class MockOAuthConfigRegistry extends OAuthConfigRegistry {
  private static final Logger LOGGER = LoggerFactory.getLogger(MockOAuthConfigRegistry.class);
  // Caches the mock IOAuthConfig created for each test case
  private static final Map<TestCaseIdentifier, IOAuthConfig> S_MOCK_CONFIGS_BY_TEST_CASE = new HashMap<>();

  /**
   * Method is the way of accessing the IOAuthConfig intializers
   *
   * @param providedConnectionAttrs The provided connection attributes
   * @return a MockOAuthServer specific IOAuthConfig instance; throws NoSuchElementException
   * when there is no mock IOAuthConfig for the test case
   */
  public static IOAuthConfig getOAuthConfig(final Map<String, String> providedConnectionAttrs) {
    final String oauthConfigId = OAuthConfigRegistry.formatConfigId(providedConnectionAttrs);
    LOGGER.info("Attempting to get the testing-oauth-authorization-server overrides for: " + oauthConfigId);

    final String mockClientId = providedConnectionAttrs.get("mock-testing-server-client-id");
    final TestCaseIdentifier testCase;

    if (mockClientId == null) {
      LOGGER.info("MOCK_CLIENT_ID is not set, using " + MockOAuthConfigHelper.DEFAULT_CLIENT);
      testCase = new TestCaseIdentifier(oauthConfigId);
    } else {
      testCase = new TestCaseIdentifier(oauthConfigId, mockClientId);
    }
    final IOAuthConfig config;

    if (S_MOCK_CONFIGS_BY_TEST_CASE.containsKey(testCase)) {
      config = S_MOCK_CONFIGS_BY_TEST_CASE.get(testCase);
    } else {
      config = MockOAuthConfigHelper.getMockOAuthConfig(testCase);

      if (config != null) {
        S_MOCK_CONFIGS_BY_TEST_CASE.put(testCase, config);
      }
    }

    if (config == null) {
      final String exceptionMsg = "There was an error in trying to get the testing mock server  values for: " + oauthConfigId +
              " there may not be a mock server class set up for the connector, or the appoption may have been set by accident." +
              "Please request a class which does have a valid mock server override,  or disable the system property.";
      LOGGER.error(exceptionMsg);
      throw new NoSuchElementException(exceptionMsg);
    }
    return config;
  }
  /**
   * Method to simplify the lookup for whether it has the specified OAuthConfig,
   * or whether we have to catch the exception.
   */
  public static boolean hasOAuthConfig(final Map<String, String> providedConnectionAttrs) {
    final String oauthConfigId = OAuthConfigRegistry.formatConfigId(providedConnectionAttrs);
    return S_MOCK_CONFIGS_BY_TEST_CASE.containsKey(new TestCaseIdentifier(oauthConfigId));
  }
}
