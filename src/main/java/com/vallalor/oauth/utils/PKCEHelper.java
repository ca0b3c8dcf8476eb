package com.vallalor.oauth.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

public class PKCEHelper {

    /*
    * Create a Code Verifier. A cryptographically random string
    * that is to be sent to the authorization server / token server
    * in a [code_exchange] request and used by the OAuth Provider
    * as a key to verify the authentication request.
    *
    * This implementation encodes 64 random bytes with URL-safe
    * Base64 without padding.
    * */
    public static String createCodeVerifier() {
        Random random = new SecureRandom();
        byte[] bytes = new byte[64];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /*
    * Generate a Code Challenge. Hashes the provided string 'codeVerifier'
    * with SHA-256 and returns the URL-safe Base64 representation of the hash value.
    * */
    public static String generateCodeChallenge(String codeVerifier) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    public static String createState() {
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
}
