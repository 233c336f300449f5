/*
 * Holds one egress's saved fields: its endpoint id, destination host and port, protocol, type,
 * fingerprint, URI path and creation time. The manager saves it through the repository, and
 * Jackson turns its getters into the JSON fields of REGISTER frames. Only the URI path can change
 * after construction.
 */
package com.evlemex.tunnel.edge;

import com.evlemex.tunnel.TunnelEndpointId;

/**
 * The saved form of a waiting egress.
 */
public class WaitingEgressDefinition {
    /**
     * Its nid is the egress's key in the manager's map and in frames.
     */
    private TunnelEndpointId egressId;
    private String hostname;
    private int port;
    private String descriptiveName;
    /**
     * Only "udp", in any case, makes the manager use a datagram channel.
     */
    private String streamingProtocol;
    /**
     * The HTTPS tunnel type's name here gives the egress a TLS context.
     */
    private String type;
    private String subtype;
    private String productType;
    /**
     * A null or blank value means no certificate fingerprint is pinned.
     */
    private String fingerprint;
    private String uriPath;
    /**
     * Epoch milliseconds, kept unchanged when the egress is updated.
     */
    private long timeCreated;

    private WaitingEgressDefinition() {
    }

    public WaitingEgressDefinition(TunnelEndpointId egressId, String hostname, int port, String descriptiveName, String streamingProtocol,
                                   String type, String subtype, String productType, String fingerprint, String uriPath, long timeCreated) {
        this.egressId = egressId;
        this.hostname = hostname;
        this.port = port;
        this.descriptiveName = descriptiveName;
        this.streamingProtocol = streamingProtocol;
        this.type = type;
        this.subtype = subtype;
        this.productType = productType;
        this.fingerprint = fingerprint;
        this.uriPath = uriPath;
        this.timeCreated = timeCreated;
    }

    public TunnelEndpointId getEgressId() {
        return egressId;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getDescriptiveName() {
        return descriptiveName;
    }

    public String getStreamingProtocol() {
        return streamingProtocol;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getProductType() {
        return productType;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getUriPath() {
        return uriPath;
    }

    /**
     * Changes the definition in place; the caller saves and registers it afterwards.
     */
    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    public long getTimeCreated() {
        return timeCreated;
    }
}
