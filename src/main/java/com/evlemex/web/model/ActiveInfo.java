/*
 * Holds one active tunnel's tunnel, egress and ingress ids for the web API, set only in the
 * constructor.
 */
package com.evlemex.web.model;

public class ActiveInfo {
    private String tunnelId;
    private String egressId;
    private String ingressId;

    public ActiveInfo(String tunnelId, String egressId, String ingressId) {
        this.tunnelId = tunnelId;
        this.egressId = egressId;
        this.ingressId = ingressId;
    }
}
