package com.vallalor.oauth.utils;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateChooser implements X509KeyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateChooser.class);
    private final X509KeyManager m_keyManager;

    public CertificateChooser(X509KeyManager keyManager) {
        m_keyManager = keyManager;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        String alias = m_keyManager.chooseClientAlias(keyTypes, issuers, socket);
        if (alias != null) {
            // Log the selected certificate alias. This method may be called more than once during a handshake,
            // so anything done here (such as a user prompt) must tolerate repeated calls.
            LOGGER.info("session.certificate-alias:" + alias);
        } else {
            // No client certificate found matching server criteria. Log that:
            LOGGER.info("session.no-certificate-found");
        }
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return m_keyManager.getCertificateChain(alias);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return m_keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return m_keyManager.getPrivateKey(alias);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}
