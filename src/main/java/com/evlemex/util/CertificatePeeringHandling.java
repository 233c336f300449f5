/*
 * Obtains a client certificate for a link from cop and learns the link's location. peer creates an
 * RSA key and a signed CSR, posts both as JSON through post, and turns the PEM answer into a
 * certificate chain in a new PKCS12 key store. It then reads the location through toLocationInfo
 * and writes everything through CertificateStore.save. requestLocationInfo reuses post and
 * toLocationInfo for a did that is already peered. Each post builds its own HttpClient, and only
 * an HTTP 200 answer is parsed.
 */
package com.evlemex.util;

import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.location.LocationInfo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Peers a link with cop: an RSA key, a CSR with CN = the link's virtDid, and the certificate and
 * location that cop answers with.
 */
public class CertificatePeeringHandling {

    private final String copUrl;
    /**
     * A null context leaves the HttpClient with its default TLS setup.
     */
    private final SSLContext sslContext;

    /**
     * The TLS context is used for an https copUrl.
     */
    public CertificatePeeringHandling(String copUrl, SSLContext sslContext) {
        this.copUrl = copUrl;
        this.sslContext = sslContext;
    }

    public static String createVirtDid() {
        // A fresh random UUID follows the VIRT- prefix, so every call gives a different did.
        return "VIRT-" + UUID.randomUUID();
    }

    /**
     * Peers and saves the key store and location in the folder; the key store's password is pw.
     */
    public CertificateStore peer(String virtDid, Path folder, char[] pw, TrustResource trust) throws Exception {
        // A new 2048-bit RSA pair is made for each peering; its private key goes only into the CSR
        // signer and the key store below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // The CSR subject is just CN=virtDid, and it is signed with the new private key, which
        // shows cop that the requester holds the key to be certified.
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + virtDid), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        StringWriter pem = new StringWriter();
        // The writer must be closed by the try block before pem.toString() is read, because
        // closing flushes the buffered PEM text.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(csr);
        }
        // The request is a JSON object with two fields: did and the CSR as PEM text.
        ObjectNode request = TransportWrapperHelper.MAPPER.createObjectNode().put("did", virtDid).put("csr", pem.toString());
        JsonNode answer = post(request);

        // generateCertificates reads every PEM block in the certificate field, so the key entry
        // gets the whole chain that cop returned; a missing field reads as an empty string.
        Certificate[] chain = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(answer.path("certificate").asText().getBytes(StandardCharsets.US_ASCII)))
                .toArray(new Certificate[0]);
        if (chain.length == 0) {
            throw new IllegalStateException("Cop answered without a certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, ...) initialises an empty in-memory store, which KeyStore requires before any
        // entry can be set.
        keyStore.load(null, pw);
        // The key entry and the store share the password pw, and the entry goes under KEY_ALIAS,
        // the alias that CertificateStore defines.
        keyStore.setKeyEntry(CertificateStore.KEY_ALIAS, keyPair.getPrivate(), pw, chain);

        LocationInfo locationInfo = toLocationInfo(answer);
        // The did comes from the caller, not from the answer, so the saved location always names
        // the did that went into the CSR.
        locationInfo.setDid(virtDid);
        CertificateStore store = new CertificateStore(keyStore, trust == null ? null : trust.getTrustStore(), pw, locationInfo);
        // The store is written before it is returned, so a write failure surfaces as an exception
        // and no store is handed back.
        store.save(folder);
        return store;
    }

    /**
     * The current location of an already peered did.
     */
    public LocationInfo requestLocationInfo(String did) throws Exception {
        // Same post as in peering, but the body carries only the did and no CSR.
        LocationInfo locationInfo = toLocationInfo(post(TransportWrapperHelper.MAPPER.createObjectNode().put("did", did)));
        locationInfo.setDid(did);
        return locationInfo;
    }

    private LocationInfo toLocationInfo(JsonNode answer) {
        LocationInfo locationInfo = new LocationInfo();
        // asText(null) keeps a missing field as null rather than the text "null"; of the three
        // fields, only locationId is required below.
        locationInfo.setLocationId(answer.path("locationId").asText(null));
        locationInfo.setLocationName(answer.path("locationName").asText(null));
        locationInfo.setAccountNo(answer.path("accountNo").asText(null));
        if (locationInfo.getLocationId() == null) {
            throw new IllegalStateException("Cop answered without a location");
        }
        return locationInfo;
    }

    private JsonNode post(ObjectNode body) throws Exception {
        // Checked per call, so construction with a null copUrl succeeds and the failure only comes
        // on the first request.
        if (copUrl == null) {
            throw new IllegalStateException("No copUrl set");
        }
        // A new client is built for each request, with 10 seconds to connect and 30 seconds for
        // the whole answer; the TLS context only matters for an https URL.
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10));
        if (sslContext != null) {
            builder.sslContext(sslContext);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(copUrl))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(TransportWrapperHelper.MAPPER.writeValueAsBytes(body)))
                .build();
        HttpResponse<byte[]> response = builder.build().send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200, even another 2xx code, throws with the body text, so callers
        // never parse an error answer.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Cop answered " + response.statusCode() + ": " + new String(response.body(), StandardCharsets.UTF_8));
        }
        // A body that is not JSON makes readTree throw.
        return TransportWrapperHelper.MAPPER.readTree(response.body());
    }
}
