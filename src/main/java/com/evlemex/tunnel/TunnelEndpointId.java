package com.evlemex.tunnel;

/**
 * Names a tunnel endpoint: an egress or an ingress, by its location and its nid.
 */
public class TunnelEndpointId {
    private String locationId;
    private String nid;

    TunnelEndpointId() {
    }

    public TunnelEndpointId(String locationId, String nid) {
        this.locationId = locationId;
        this.nid = nid;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getNid() {
        return nid;
    }

    @Override
    public String toString() {
        return locationId + ":" + nid;
    }
}
