/*
 * Points the JVM's default SSL trust store at a system CA bundle on Linux by setting the
 * javax.net.ssl trust store system properties, unless a trust store path is already set.
 * setupTrustStore checks the OS and the existing property, then hands off to
 * setSSLTrustStoreLinux. That method picks a BCFKS store when FIPS mode is on and a JKS store
 * otherwise. JSSE reads these properties when the default SSL context is first built, so
 * setupTrustStore has to run before the first TLS connection for the new values to take effect.
 */
package com.vallalor.oauth.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuring SSL trust store for OAuth api calls.
 */
public class SSLConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLConfiguration.class);
    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the system
     * property equals "true" (case ignored); setting the property after class load has no effect.
     */
    private static final boolean FIPS_ENABLED = Boolean.getBoolean("sfdc.enableFips");

    // Standard CA certs path, but not the only location for certs
    private static final String UBUNTU_SYSTEM_CACERTS_PATH = "/etc/ssl/certs/java/cacerts";
    private static final String REDHAT_SYSTEM_CACERTS_PATH = "/etc/pki/java/cacerts";

    private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String JAVAX_NET_SSL_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
    private static final String JAVAX_NET_SSL_TRUST_STORE_PASS = "javax.net.ssl.trustStorePassword";

    public static void setupTrustStore() {
        // Lowercased so that "Linux" matches; on any other OS no property is touched.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("linux") && FIPS_ENABLED) {
            LOGGER.info("FIPS mode enabled");
        }
        // Any value here, even a path to a missing file, skips the lookup entirely.
        if (System.getProperty(JAVAX_NET_SSL_TRUST_STORE) != null) {
            // Explicitly configured trust store is left as is
        } else {
            if (osName.contains("linux")) {
                setSSLTrustStoreLinux();
            }
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private static void setSSLTrustStoreLinux() {
        // The first existing file among the RHEL, Ubuntu and JDK paths wins, in that order. If
        // none exists, an IllegalStateException naming only the JDK path stops the caller instead
        // of falling back to a JKS store.
        if (FIPS_ENABLED) {
            final Path cacertsBC_RHEL = Paths.get("/etc/pki/java/cacerts.bcfks");
            final Path cacertsBC_UBUNTU = Paths.get("/etc/ssl/certs/java/cacerts.bcfks");
            final Path cacertsBC_JDK = Paths.get(System.getProperty("java.home"), "lib/security/cacerts.bcfks");

            if (cacertsBC_RHEL.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBC_RHEL.toString());
            } else if (cacertsBC_UBUNTU.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBC_UBUNTU.toString());
            } else if (cacertsBC_JDK.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBC_JDK.toString());
            } else {
                throw new IllegalStateException(String.format("sfdc.enableFips=true but '%s' is not found", cacertsBC_JDK));
            }
            // Type and password are set only after a path was chosen, and they overwrite any
            // values already present.
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "BCFKS");
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, "changeitchangeit");
        } else {
            // When neither system file exists, the method returns before touching any property, so
            // the JRE's own cacerts stays in use and the final log line is skipped.
            if (!Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists() &&
                    !Paths.get(UBUNTU_SYSTEM_CACERTS_PATH).toFile().exists()) {
                LOGGER.info("Using default JRE cacerts truststore");
                return;
            }
            // The RHEL path takes precedence when both files exist.
            if (Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, REDHAT_SYSTEM_CACERTS_PATH);
            } else {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, UBUNTU_SYSTEM_CACERTS_PATH);
            }
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "JKS");
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, "changeit");
        }
        // The values are read back from the system properties, so the log shows what was actually
        // set.
        LOGGER.info("Setting {} trust store path to {}",
                System.getProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE),
                System.getProperty(JAVAX_NET_SSL_TRUST_STORE));
    }
}
