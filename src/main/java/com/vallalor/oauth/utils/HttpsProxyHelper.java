/*
 * Builds the HTTP transport used for outbound calls: it sets proxy system properties first, then
 * installs a TLS socket factory that can be backed by the operating-system certificate stores.
 * getSslContext fills the shared static key and trust manager arrays when either is still null,
 * picking a Windows or Mac loader, and then builds a new TLS context from those arrays on every
 * call. Setting oauthserver.disableJavaKeystoreSSLOverride to true skips all of this, and the
 * builder keeps its default socket factory. Keystore and context failures are rethrown as
 * RuntimeException.
 */
package com.vallalor.oauth.utils;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.vallalor.oauth.core.ProxyPropertiesConfiguration;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsProxyHelper {

    /**
     * Shared across calls; a null array passed to SSLContext.init makes JSSE use its installed
     * default factory for that role.
     */
    private static KeyManager[] s_keyManagers;
    private static TrustManager[] s_trustManagers;

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpsProxyHelper.class);

    public static HttpTransport getHttpTransport() {

        // Turn on any of the proxy settings, if need be. Do this first, as NetHttpTransport reads values from the system properties.
        ProxyPropertiesConfiguration.setProxyProperties();

        // Want to specify a non-default SSLSocketFactory
        NetHttpTransport.Builder httpTransportBuilder = new NetHttpTransport.Builder();

        // Null when the override is disabled, in which case the transport uses its default SSL
        // socket factory.
        final SSLContext sslContext = getSslContext();
        if (sslContext != null) {
            httpTransportBuilder.setSslSocketFactory(sslContext.getSocketFactory());
        }

        httpTransportBuilder.setConnectionFactory(new ProxyConnectionFactory());

        return httpTransportBuilder.build();
    }

    public static SSLContext getSslContext() {

        // parseBoolean yields false for a missing property, so the override is on unless the
        // property is set to "true" in any letter case.
        if (Boolean.parseBoolean(System.getProperty("oauthserver.disableJavaKeystoreSSLOverride"))){
            LOGGER.info("SSL Context overrides are disabled, proxy use may not work as expected.There may be errors when issuing HTTP POST requests.");
            return null;
        }

        // On Mac the key managers are left null and on Linux both arrays stay null, so this
        // initialization runs again on each call on those systems.
        if (s_keyManagers == null || s_trustManagers == null) {
            LOGGER.info("Setting up the keystore values.");
            initializeSecurityManagers();
        }

        LOGGER.info("We have set up the security managers, getting ssl context.");
        // A new SSLContext is created on each call from the current static arrays.
        return initSslContext();
    }

    private static void initializeSecurityManagers() {

        // On Windows and Mac the OS keystore is used instead of the java keystore, as it usually holds certificates
        // (e.g. for an enterprise proxy) that the bundled java keystore lacks.
        if(SystemUtils.IS_OS_WINDOWS){
            LOGGER.info("Detected we are running on Windows. Using system keystore, instead of java keystore.");
            initializeSecurityManagersWindows();
        }
        else if(SystemUtils.IS_OS_MAC){
            LOGGER.info("Detected we are running on Mac. Using system keystore, instead of java keystore.");
            initializeSecurityManagersMac();
        }
            // Not overriding the default settings on Linux.
        else if(SystemUtils.IS_OS_LINUX){
        }
    }

    // Uses the Windows built-in personal key store and root trust store.
    private static void initializeSecurityManagersWindows() {
        try {
            // Windows-MY holds the user's personal certificates with private keys, and
            // WINDOWS-ROOT the trusted root certificates, both read through the Windows crypto
            // provider.
            KeyStore osKeyStoreManager = KeyStore.getInstance("Windows-MY");
            KeyStore osTrustManager = KeyStore.getInstance("WINDOWS-ROOT");

            // These OS-backed stores read from the operating system, so no input stream or
            // password is given.
            osKeyStoreManager.load(null, null);
            osTrustManager.load(null, null);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(osKeyStoreManager, null);
            KeyManager[] keyManagers = kmf.getKeyManagers();

            // The first X509KeyManager found is wrapped in CertificateChooser and becomes the only
            // key manager; if none is an X509KeyManager, the factory's array is used unchanged.
            for (KeyManager keyManager : keyManagers) {
                if (keyManager instanceof X509KeyManager) {
                    LOGGER.info("Found a keymanager that is an instance of X509KeyManager, choosing certs now.");
                    keyManagers = new KeyManager[]{new CertificateChooser((X509KeyManager) keyManager)};
                    break;
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(osTrustManager);
            LOGGER.info("Initialized the TrustManagerFactory to use the os trust manager.");

            s_keyManagers = keyManagers;
            s_trustManagers = tmf.getTrustManagers();

        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | CertificateException | IOException e) {
            LOGGER.error("Exception thrown while populating SSL certificate from windows.");
            // Propagates out of getSslContext and getHttpTransport, so the transport cannot be
            // built on this failure.
            throw new RuntimeException(e);
        }
    }

    private static void initializeSecurityManagersMac() {
        try {
            // KeychainStore reads the user's macOS keychain through the Apple provider.
            KeyStore osKeyStoreManager = KeyStore.getInstance("KeychainStore");
            osKeyStoreManager.load(null, null);

            // No client key managers are supplied, so SSLContext.init falls back to the default
            // key manager rather than the keychain.
            s_keyManagers = null;
            s_trustManagers = CompositeX509TrustManager.getTrustManagers(osKeyStoreManager);

        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            LOGGER.error("Exception thrown while populating SSL certificate from Mac.");
            throw new RuntimeException(e);
        }
    }

    private static SSLContext initSslContext() {

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            // Windows uses the SHA1PRNG random number generator, other systems use NativePRNGNonBlocking.
            SecureRandom secRandom = SystemUtils.IS_OS_WINDOWS ? SecureRandom.getInstance("SHA1PRNG") : SecureRandom.getInstance("NativePRNGNonBlocking");
            // On Linux both arrays are null here, so the context uses the default key and trust
            // managers.
            sslContext.init(s_keyManagers, s_trustManagers, secRandom);

            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOGGER.error("Exception thrown when initializing ssl context: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
