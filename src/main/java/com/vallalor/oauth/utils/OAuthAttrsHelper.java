package com.vallalor.oauth.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthAttrsHelper {

    // Attribute names whose values are masked when serialized.
    public static final String[] SECRETATTRS = { "ACCESSTOKEN", "id-token", "REFRESHTOKEN", "CLIENTSECRET", "service-account-json",
            "access_token", "refresh_token", "id_token", "realmid", "client_secret" };

    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Map<String, String> getSecuritySerializedOAuthAttrs(final Map<String, String> inTokens) {
        if (inTokens == null || inTokens.size() == 0) {
            return inTokens;
        }

        final Map<String, String> tokens = new HashMap<>(inTokens);
        for (String attr : SECRETATTRS) {
            if (tokens.containsKey(attr)) {
                tokens.put(attr, "********");
            }
        }

        return tokens;
    }

    public static Map<String, Object> getSecuritySerializedHttpResponse(final Map<String, Object> inTokens) {
        if (inTokens == null || inTokens.size() == 0) {
            return inTokens;
        }

        final Map<String, Object> tokens = new HashMap<>(inTokens);
        for (String attr : SECRETATTRS) {
            if (tokens.containsKey(attr)) {
                tokens.put(attr, "********");
            }
        }

        return tokens;
    }

    public static Map<String, String> filterConnectionAttributes(Map<String, String> providedConnectionAttrs,
                                                                 List<String> requiredAttrsList) {
        Map<String, String> filteredConnectionAttrs = new HashMap<>();
        for (String requiredAttr : requiredAttrsList) {
            // Every required attribute is present in the result, missing ones default to an empty string
            filteredConnectionAttrs.put(requiredAttr, providedConnectionAttrs.getOrDefault(requiredAttr, ""));
        }

        return filteredConnectionAttrs;
    }

    public static boolean hasOAuthAccessToken(Map<String, String> connAttrs){
        return !connAttrs.get("ACCESSTOKEN").isEmpty();
    }

    public static boolean hasOAuthRefreshToken(Map<String, String> connAttrs){
        return !connAttrs.get("REFRESHTOKEN").isEmpty();
    }

    public static boolean hasAccessTokenIssueTime(final String tokenIssueTimeStr){
        return !tokenIssueTimeStr.isEmpty();
    }

    public static boolean hasAccessTokenExpiresIn(final String tokenExpiresInStr){
        return !tokenExpiresInStr.isEmpty();
    }


    /**
     * Converts a value from an OAuth response (such as `expires_in`, which may come back as an Integer, Long, Double or String)
     * into a String without mangling it.
     * @param o object we are trying to turn into a String.
     * @return object turned into a string
     */
    public static String parseValueAsString(final Object o) throws IOException {

            if (o instanceof Long) {
                return Long.toString((Long)o);
            } else if (o instanceof Double) {
                return Double.toString((Double)o);
            } else if (o instanceof String) {
                return (String)o;
            } else if (o instanceof Integer) {
                return Integer.toString((Integer)o);
            } else {
                throw new IOException("Unrecognized object type returned from the oauth response. Unexpected object.");
            }
    }
}
