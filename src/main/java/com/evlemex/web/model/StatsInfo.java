/*
 * Pairs a user id with a list of per-location byte counts for the web API; the list is stored as
 * given.
 */
package com.evlemex.web.model;

import java.util.List;

/**
 * A user's tunnel bytes by the ingress's location.
 */
public class StatsInfo {
    private String userId;
    private List<LocationStats> locations;

    public StatsInfo(String userId, List<LocationStats> locations) {
        this.userId = userId;
        this.locations = locations;
    }

    /**
     * One row per ingress location, with each direction counted separately and set only through
     * the constructor.
     */
    public static class LocationStats {
        private String locationId;
        private long bytesToEgress;
        private long bytesToIngress;

        public LocationStats(String locationId, long bytesToEgress, long bytesToIngress) {
            this.locationId = locationId;
            this.bytesToEgress = bytesToEgress;
            this.bytesToIngress = bytesToIngress;
        }
    }
}
