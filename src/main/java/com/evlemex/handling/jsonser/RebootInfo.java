package com.evlemex.handling.jsonser;

/**
 * Sent on the first connect after a start of the client.
 */
public class RebootInfo {
    private String locationId;
    private String variant;
    private long startTime;
    private long starts;

    public RebootInfo(String locationId, String variant, long startTime, long starts) {
        this.locationId = locationId;
        this.variant = variant;
        this.startTime = startTime;
        this.starts = starts;
    }
}
