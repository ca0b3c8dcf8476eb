/*
 * Combines several X509 trust managers into one that accepts a chain as soon as any member accepts
 * it. getTrustManagers builds the members from two factories, the first initialized with a null
 * key store and the second with the given store, in that order. It wraps the composite in a
 * one-element array, the shape the SSL context API takes. Checks try members in list order and
 * throw the last member's failure when none accepts; the accepted issuers are all members' issuers
 * joined together.
 */
package com.vallalor.oauth.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when the Java trust store or an extra (OS) key store trusts it.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> m_trustManagers;

    public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        m_trustManagers = trustManagers;
    }

    /**
     * @return one trust manager over the Java default trust store and the given key store.
     */
    public static TrustManager[] getTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        // A factory initialized with a null key store uses the runtime's default trust store;
        // adding it first means it is tried first on every check.
        trustManagers.addAll(getX509TrustManagers(null));
        trustManagers.addAll(getX509TrustManagers(keyStore));
        return new TrustManager[]{new CompositeX509TrustManager(trustManagers)};
    }

    private static List<X509TrustManager> getX509TrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        List<X509TrustManager> result = new ArrayList<>();
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            // Only X509 managers are kept; any other TrustManager kind from the factory is
            // dropped, since the composite delegates only X509 checks.
            if (trustManager instanceof X509TrustManager) {
                result.add((X509TrustManager) trustManager);
            }
        }
        return result;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With an empty member list this preset exception is what gets thrown; otherwise each
        // failing member replaces it, so the caller sees the last member's reason.
        CertificateException lastError = new CertificateException("No trust manager trusts the client chain.");
        for (X509TrustManager trustManager : m_trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                // The first member that does not throw ends the check; later members are not
                // consulted.
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException lastError = new CertificateException("No trust manager trusts the server chain.");
        for (X509TrustManager trustManager : m_trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : m_trustManagers) {
            // Issuers are appended member by member without removing repeats, so a certificate
            // held by both stores appears twice.
            issuers.addAll(List.of(trustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
