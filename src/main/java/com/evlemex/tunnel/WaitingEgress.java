/*
 * Pairs a saved egress definition with the TLS context used for checking it, plus its verification
 * state. The definition's nid is its key in the manager's map and in REGISTER frames. verified and
 * timeLastSeen change only through setVerified, which the manager calls with each connection
 * check's result.
 */
package com.evlemex.tunnel;

import com.evlemex.tunnel.edge.WaitingEgressDefinition;

import io.netty.handler.ssl.SslContext;

/**
 * A local destination that the cloud can open tunnels to.
 */
public class WaitingEgress {
    private final WaitingEgressDefinition definition;
    /** Only for HTTPS egresses: what their verification handshakes with. */
    private final SslContext sslContext;
    /**
     * Starts false, so a new egress counts as needing verification until a check succeeds.
     */
    private volatile boolean verified;
    /**
     * Zero until the first successful check; a failed check leaves it at the time of the last
     * success.
     */
    private volatile long timeLastSeen;

    public WaitingEgress(WaitingEgressDefinition definition, SslContext sslContext) {
        this.definition = definition;
        this.sslContext = sslContext;
    }

    public WaitingEgressDefinition getDefinition() {
        return definition;
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    /**
     * The nid is used as the map key and as the key of this egress's frames.
     */
    public String getKey() {
        return definition.getEgressId().getNid();
    }

    public TunnelEndpointId getTunnelEgressId() {
        return definition.getEgressId();
    }

    public String getDescriptiveName() {
        return definition.getDescriptiveName();
    }

    public String getHostname() {
        return definition.getHostname();
    }

    public int getPort() {
        return definition.getPort();
    }

    public String getType() {
        return definition.getType();
    }

    public String getSubtype() {
        return definition.getSubtype();
    }

    public String getStreamingProtocol() {
        return definition.getStreamingProtocol();
    }

    public String getUriPath() {
        return definition.getUriPath();
    }

    /**
     * True until a connect to the destination succeeded, and again once one failed.
     */
    public boolean destinationNeedVerification() {
        return !verified;
    }

    /**
     * Only success moves timeLastSeen; passing false marks the egress as needing verification
     * again.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
        if (verified) {
            timeLastSeen = System.currentTimeMillis();
        }
    }

    public long getTimeLastSeen() {
        return timeLastSeen;
    }
}
