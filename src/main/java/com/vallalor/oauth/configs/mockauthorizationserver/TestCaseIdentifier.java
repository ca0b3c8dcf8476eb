package com.vallalor.oauth.configs.mockauthorizationserver;

import java.util.Objects;

/**
 * A mock testing server test case: the config id it asks for and the mock client it runs as.
 * Key of the cache of mock configs (MockOAuthConfigRegistry).
 */
public class TestCaseIdentifier {
  private final String m_oauthConfigId;
  private final String m_clientId;

  public TestCaseIdentifier(String oauthConfigId) {
    this(oauthConfigId, MockOAuthConfigHelper.DEFAULT_CLIENT);
  }

  public TestCaseIdentifier(String oauthConfigId, String clientId) {
    m_oauthConfigId = oauthConfigId;
    m_clientId = clientId;
  }

  /**
   * @return the data source class of the config id ("box" for "box:custom_x")
   */
  public String getDsClass() {
    return m_oauthConfigId.split(":")[0];
  }

  public String getClientId() {
    return m_clientId;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof TestCaseIdentifier)) {
      return false;
    }
    TestCaseIdentifier that = (TestCaseIdentifier) other;
    return m_oauthConfigId.equals(that.m_oauthConfigId) && m_clientId.equals(that.m_clientId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_oauthConfigId, m_clientId);
  }
}
