/*
 * Recognizes authorization codes issued by a mock identity provider and turns them into token
 * responses without a network call. tryParseAuthCodeImpl Base64-decodes the code and reads it as a
 * JSON object. Only when its origin field is "tab-mock-idp" does it return the secrets map; any
 * other code yields an empty map. tryParseAuthCode then wraps non-empty secrets, through
 * getTokenResponse, into a TokenResponse marked as mocked.
 */
package com.vallalor.oauth.utils.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.vallalor.oauth.constants.OAuthConstants;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockAuthCodeParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(MockAuthCodeParser.class);

    // Mock-idp generates tokens as an encoded string. This function unpacks
    // these in-process
    public static Optional<TokenResponse> tryParseAuthCode(String authCode) {
        Map<String, String> secrets = tryParseAuthCodeImpl(authCode);

        if (!secrets.isEmpty()) {
            return Optional.of(getTokenResponse(secrets));
        }

        return Optional.empty();
    }

    public static Map<String, String> tryParseAuthCodeImpl(String authCode) {
        try {
            // Decodes with the platform default charset. Invalid Base64, non-JSON text or a null
            // code all land in the catch below, so real codes quietly fall through to the empty
            // map.
            String decodedAuthCode = new String(Base64.getDecoder().decode(authCode));
            ObjectMapper mapper = new ObjectMapper();

            Map<String, Object> authCodeData = mapper.readValue(decodedAuthCode, new TypeReference<Map<String, Object>>() {
            });

            if ("tab-mock-idp".equals(authCodeData.get("origin"))) {
                LOGGER.info("Detected mock-idp origin in auth code.");
                // The cast checks only that the value is a Map. A non-object secrets value throws
                // ClassCastException, which is caught and turned into the empty map.
                return (Map<String, String>) authCodeData.get("secrets");
            }
        } catch (Exception ignored) {
        }

        return Collections.emptyMap();
    }

    public static TokenResponse getTokenResponse(Map<String, String> secrets) {
        TokenResponse response = new TokenResponse();

        for (Map.Entry<String, String> entry : secrets.entrySet()) {
            response.set(entry.getKey(), entry.getValue());
        }

        // Set after the secrets loop, so these two keys override any secret with the same name.
        response.set("mocked", "true");
        response.set("grant_type", OAuthConstants.GrantType.AUTHORIZATION_CODE);
        return response;
    }
}
