/*
 * Immutable holder for the result of validating a custom OAuth config: the config id and its
 * label, both stored exactly as passed, null included.
 */
package com.vallalor.oauth.utils;

public class ValidateCustomOAuthConfigResponseImpl {
    private final String m_customOAuthConfigId;
    private final String m_configLabel;

    public ValidateCustomOAuthConfigResponseImpl(String customOAuthConfigId, String configLabel) {
        m_customOAuthConfigId = customOAuthConfigId;
        m_configLabel = configLabel;
    }

    //*******************************************************
    // Getters
    //*******************************************************

    public String getCustomOAuthConfigId() {
        return m_customOAuthConfigId;
    }

    public String getConfigLabel() {
        return m_configLabel;
    }
}
