/*
 * Keeps a link's PKCS12 key store, optional trust store, password and location together, and moves
 * them between memory and a folder as link.p12 and location.json. load reads both files with the
 * same password, save writes both, and saveLocation rewrites only the location file. The trust
 * store is never written; load takes it from the given TrustResource each time.
 */
package com.evlemex.util;

import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.location.LocationInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

/**
 * The link's key and certificate and its location, saved in the link's folder after peering.
 */
public class CertificateStore {
    public static final String KEY_STORE_FILE = "link.p12";
    public static final String LOCATION_FILE = "location.json";
    public static final String KEY_ALIAS = "link";

    private final KeyStore keyStore;
    private final KeyStore trustStore;
    /**
     * One password guards both the PKCS12 file and the key entry inside it, matching how peering
     * creates them.
     */
    private final char[] pw;
    private final LocationInfo locationInfo;

    public CertificateStore(KeyStore keyStore, KeyStore trustStore, char[] pw, LocationInfo locationInfo) {
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.pw = pw;
        this.locationInfo = locationInfo;
    }

    /**
     * Null when the folder holds no earlier peering. A null trust (trustAll) gives no trust store.
     */
    public static CertificateStore load(Path folder, char[] pw, TrustResource trust) throws Exception {
        Path keyStoreFile = folder.resolve(KEY_STORE_FILE);
        Path locationFile = folder.resolve(LOCATION_FILE);
        // Both files must exist; a folder holding only one of them counts as not peered.
        if (!Files.exists(keyStoreFile) || !Files.exists(locationFile)) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            // A wrong pw makes KeyStore.load throw, so the caller gets an exception rather than
            // null.
            keyStore.load(in, pw);
        }
        LocationInfo locationInfo = TransportWrapperHelper.MAPPER.readValue(locationFile.toFile(), LocationInfo.class);
        return new CertificateStore(keyStore, trust == null ? null : trust.getTrustStore(), pw, locationInfo);
    }

    public void save(Path folder) throws Exception {
        // newOutputStream truncates an existing link.p12; nothing here creates the folder, so it
        // must already exist.
        try (OutputStream out = Files.newOutputStream(folder.resolve(KEY_STORE_FILE))) {
            keyStore.store(out, pw);
        }
        saveLocation(folder);
    }

    /**
     * Lets a changed LocationInfo be written without rewriting the key store.
     */
    public void saveLocation(Path folder) throws IOException {
        TransportWrapperHelper.MAPPER.writeValue(folder.resolve(LOCATION_FILE).toFile(), locationInfo);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public char[] getPw() {
        return pw;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }
}
