/*
 * Wraps one realm's trust store and turns it into TLS trust managers. The static createSslContext
 * combines those trust managers with optional key managers from a client key store into a new TLS
 * SSLContext. getTrustManagers builds a new factory on each call.
 */
package com.evlemex.util;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust store of one realm, and the TLS context for https and wss built on it.
 */
public class TrustResource {
    private final String realm;
    private final KeyStore trustStore;

    public TrustResource(String realm, KeyStore trustStore) {
        this.realm = realm;
        this.trustStore = trustStore;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public TrustManager[] getTrustManagers() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Uses the platform's default trust algorithm; a null store makes the factory use the
        // JVM's default trust store.
        factory.init(trustStore);
        return factory.getTrustManagers();
    }

    /**
     * With a null trust any certificate is trusted (trustAll); a null key store sends no client
     * certificate.
     */
    public static SSLContext createSslContext(TrustResource trust, KeyStore keyStore, char[] password) throws Exception {
        KeyManager[] keyManagers = null;
        if (keyStore != null) {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key entry must be unlockable with the same password as the store, which is how
            // CertificateStore and peering keep them.
            factory.init(keyStore, password);
            keyManagers = factory.getKeyManagers();
        }
        // The anonymous manager's check methods return without throwing for every chain, so no
        // certificate is rejected, and it reports no accepted issuers.
        TrustManager[] trustManagers = trust != null ? trust.getTrustManagers() : new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        // "TLS" lets the provider negotiate whichever protocol versions it supports.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, new SecureRandom());
        return context;
    }
}
