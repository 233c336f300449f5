/*
 * Extends the snitch library's SSL identity with up to four extra attributes (realm, account,
 * location and application), laid over whatever attributes the parent already reports.
 * SnitchManager builds it from its certificate store and its own settings.
 */
package com.evlemex.monitor.snitch;

import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.renvanix.noc.snitch.identity.SSLIdentity;

public class LinkClientSSLIdentity extends SSLIdentity {

    private String realm;
    private String accountNo;
    private String locationId;
    private String application;

    public LinkClientSSLIdentity(KeyStore trustStore, KeyStore keyStore, char[] password, String realm, String accountNo, String locationId, String application) {
        super(trustStore, keyStore, password);
        this.realm = realm;
        this.accountNo = accountNo;
        this.locationId = locationId;
        this.application = application;
    }

    @Override
    public Map<String, String> getAdditionalAttributes() {
        // The parent's attributes are copied into a fresh map, so its map is never written to. A
        // key the parent already has, such as "realm", is replaced here.
        Map<String, String> attributes = new HashMap<>(super.getAdditionalAttributes());
        // Null fields are left out rather than stored as null values, so an identity with no
        // account number simply has no "acc" key.
        if (realm != null) {
            attributes.put("realm", realm);
        }
        if (accountNo != null) {
            attributes.put("acc", accountNo);
        }
        if (locationId != null) {
            attributes.put("lid", locationId);
        }
        if (application != null) {
            attributes.put("app", application);
        }
        // Callers get a read-only view, and any put on it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(attributes);
    }
}
