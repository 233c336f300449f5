/*
 * Gathers the overall status that the web API reports: peering and connection flags, location and
 * group ids, and whether the multi-link manager is active along with its link count. Each field
 * has its own setter and defaults to false, null or 0.
 */
package com.evlemex.web.model;

public class StatusInfo {
    private boolean peered;
    private boolean connected;
    private String locationId;
    private String locationName;
    private String groupId;
    private boolean multiManagerActive;
    private int numberOfLinks;

    public void setPeered(boolean peered) {
        this.peered = peered;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMultiManagerActive(boolean multiManagerActive) {
        this.multiManagerActive = multiManagerActive;
    }

    public void setNumberOfLinks(int numberOfLinks) {
        this.numberOfLinks = numberOfLinks;
    }
}
