/*
 * Bundles an authorization-code request URL with the code verifier generated alongside it and a
 * validation result, so the three can travel together. The URL is fixed at construction, while the
 * verifier and status can be replaced later through setters. The shorter constructors pass an
 * empty verifier and, for the one-argument form, an UNKNOWN status.
 */
package com.vallalor.oauth.utils;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.vallalor.oauth.requestors.BaseOAuthRequestor;

/**
 * Wrapper class that holds a {@link AuthorizationCodeRequestUrl} along with
 * other generated security tokens (i.e. codeVerifier).
 */
public class AuthorizationCodeRequestUrlWrapper {

    /**
     * Kept as the builder object rather than a string, so getRequestUrlString reflects any
     * parameters changed through getRequestUrl.
     */
    private final AuthorizationCodeRequestUrl m_codeRequestUrl;

    private String m_codeVerifier;
    private BaseOAuthRequestor.AuthUrlValidationResult m_validationStatus;

    public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl requestUrl) {
        this(requestUrl, "", BaseOAuthRequestor.AuthUrlValidationResult.UNKNOWN);
    }

    public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl requestUrl, BaseOAuthRequestor.AuthUrlValidationResult validationStatus) {
        this(requestUrl, "", validationStatus);
    }

    public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl requestUrl, String codeVerifier, BaseOAuthRequestor.AuthUrlValidationResult validationStatus) {
        m_codeRequestUrl = requestUrl;
        // A null verifier is stored as an empty string, so getCodeVerifier returns non-null unless
        // setCodeVerifier later stores null.
        m_codeVerifier = codeVerifier == null ? "" : codeVerifier;
        // A null status is stored as UNKNOWN.
        m_validationStatus = validationStatus == null ? BaseOAuthRequestor.AuthUrlValidationResult.UNKNOWN : validationStatus;
    }

    public String getCodeVerifier() {
        return m_codeVerifier;
    }

    public String getRequestUrlString() {
        // Builds the URL string on every call from the wrapped URL's current parameters.
        return m_codeRequestUrl.build();
    }

    public AuthorizationCodeRequestUrl getRequestUrl() {
        return m_codeRequestUrl;
    }

    public void setCodeVerifier(String codeVerifier) {
        // Stores the value as given; the constructor's null-to-empty substitution does not apply
        // here.
        m_codeVerifier = codeVerifier;
    }

    public BaseOAuthRequestor.AuthUrlValidationResult getValidationStatus() {
        return m_validationStatus;
    }

    public void setValidationStatus(BaseOAuthRequestor.AuthUrlValidationResult validationStatus) {
        m_validationStatus = validationStatus;
    }
}
