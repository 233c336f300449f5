package com.evlemex.web.model;

/**
 * The JSON body that creates or updates a tunnel; tunnelType is http, https, raw_tcp or raw_udp.
 */
public class CreateTunnelRequest {
    private String locationId;
    private String tunnelType;
    private String hostname;
    private int port;
    private String subType;
    private String description;
    private String uriPath;

    public String getLocationId() {
        return locationId;
    }

    public String getTunnelType() {
        return tunnelType;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getSubType() {
        return subType;
    }

    public String getDescription() {
        return description;
    }

    public String getUriPath() {
        return uriPath;
    }
}
