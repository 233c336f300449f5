// Stand-in for the se.renvanix snitch library, written from its callers here.
package se.renvanix.noc.snitch.identity;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An identity taken from a key store: its attribute is the subject CN of the key's certificate.
 */
public class SSLIdentity implements SnitchIdentity {
    private final Map<String, String> attributes;

    public SSLIdentity(KeyStore trustStore, KeyStore keyStore, char[] password) {
        try {
            attributes = Collections.singletonMap("cn", subjectCn(keyStore));
        } catch (Exception e) {
            throw new IllegalStateException("No certificate in the key store", e);
        }
    }

    private static String subjectCn(KeyStore keyStore) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                    if ("CN".equalsIgnoreCase(rdn.getType())) {
                        return rdn.getValue().toString();
                    }
                }
            }
        }
        throw new IllegalStateException("No key entry with a CN");
    }

    @Override
    public Map<String, String> getAdditionalAttributes() {
        return attributes;
    }
}
