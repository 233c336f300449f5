/*
 * Holds the inventory's view of one waiting egress: its id, product type, availability and two
 * timestamps. All of them are set once in the constructor and only read through getters.
 */
package com.evlemex.tunnel.edge;

import com.evlemex.tunnel.TunnelEndpointId;

/**
 * What the inventory tells of a waiting egress.
 */
public class WaitingEgressInfo {
    private final TunnelEndpointId waitingEgressId;
    private final String productType;
    /**
     * Availability as given to the constructor; there are no setters, so a changed state needs a
     * new instance.
     */
    private final boolean available;
    private final long timeCreated;
    private final long timeLastSeen;

    public WaitingEgressInfo(TunnelEndpointId waitingEgressId, String productType, boolean available, long timeCreated, long timeLastSeen) {
        this.waitingEgressId = waitingEgressId;
        this.productType = productType;
        this.available = available;
        this.timeCreated = timeCreated;
        this.timeLastSeen = timeLastSeen;
    }

    public TunnelEndpointId getWaitingEgressId() {
        return waitingEgressId;
    }

    public String getProductType() {
        return productType;
    }

    public boolean isAvailable() {
        return available;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public long getTimeLastSeen() {
        return timeLastSeen;
    }
}
