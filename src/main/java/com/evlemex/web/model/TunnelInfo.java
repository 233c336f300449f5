/*
 * Describes one tunnel for the web API: the location and egress it belongs to, its target host and
 * port, type, subtype, streaming protocol and URI path, and whether the egress is active. Values
 * are filled only by setters, so an unset port reads 0.
 */
package com.evlemex.web.model;

public class TunnelInfo {
    private String locationId;
    private String egressId;
    private String descriptiveName;
    private String hostname;
    private int port;
    private String type;
    private String subtype;
    private String streamingProtocol;
    private String uriPath;
    /**
     * Set independently of the other fields, so a tunnel can be listed while its egress is
     * inactive.
     */
    private boolean egressActive;

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setEgressId(String egressId) {
        this.egressId = egressId;
    }

    public void setDescriptiveName(String descriptiveName) {
        this.descriptiveName = descriptiveName;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setStreamingProtocol(String streamingProtocol) {
        this.streamingProtocol = streamingProtocol;
    }

    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    public void setEgressActive(boolean egressActive) {
        this.egressActive = egressActive;
    }
}
