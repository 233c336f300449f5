/*
 * Builds the TrustResource for the cop and the tcop realm from a key store found the way the JVM
 * finds its default trust store. Each call loads the file again, so the two realms never share one
 * KeyStore instance.
 */
package com.evlemex.util;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The realms' own CAs are not shipped, so both realms trust the JVM's trust store
 * (javax.net.ssl.trustStore when set).
 */
public class DefaultTrustResourceFactory {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTrustResourceFactory.class);

    public static TrustResource getCopTrust() {
        return new TrustResource("cop", loadJvmTrustStore());
    }

    public static TrustResource getTCopTrust() {
        return new TrustResource("tcop", loadJvmTrustStore());
    }

    private static KeyStore loadJvmTrustStore() {
        String file = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (file == null) {
            Path security = Path.of(System.getProperty("java.home"), "lib", "security");
            // Without the system property, jssecacerts under java.home/lib/security is used when
            // it exists, and cacerts otherwise, following the JDK's own lookup order.
            file = security.resolve("jssecacerts").toFile().exists() ? security.resolve("jssecacerts").toString() : security.resolve("cacerts").toString();
        }
        try {
            // The store type is detected from the file's contents instead of being fixed, and the
            // password is only passed when its property is set.
            return KeyStore.getInstance(new File(file), password == null ? null : password.toCharArray());
        } catch (Exception e) {
            logger.error("Failed to load the trust store {}", file, e);
            // A failed load gives a TrustResource holding null, and TrustManagerFactory.init(null)
            // in getTrustManagers then falls back to the JVM default trust store.
            return null;
        }
    }
}
