package com.evlemex.tunnel;

import java.util.Objects;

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
    public boolean equals(Object o) {
        return o instanceof TunnelEndpointId && Objects.equals(locationId, ((TunnelEndpointId) o).locationId)
                && Objects.equals(nid, ((TunnelEndpointId) o).nid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId, nid);
    }

    @Override
    public String toString() {
        return locationId + ":" + nid;
    }
}
