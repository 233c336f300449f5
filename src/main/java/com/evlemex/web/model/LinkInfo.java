/*
 * Collects one link's state for the web API's link list through setters only; fields that are left
 * unset stay at the Java defaults of null, false or 0.
 */
package com.evlemex.web.model;

public class LinkInfo {
    private String locationId;
    private String locationName;
    private String did;
    private String groupId;
    /**
     * peered and connected are set independently, so any of their four combinations can be
     * reported.
     */
    private boolean peered;
    private boolean connected;
    private long connectionAge;
    private long delay;
    /**
     * delay and delayThreshold are stored side by side; nothing in this class compares them.
     */
    private long delayThreshold;
    private int numberOfTunnels;
    private boolean mainSession;

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPeered(boolean peered) {
        this.peered = peered;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnectionAge(long connectionAge) {
        this.connectionAge = connectionAge;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setDelayThreshold(long delayThreshold) {
        this.delayThreshold = delayThreshold;
    }

    public void setNumberOfTunnels(int numberOfTunnels) {
        this.numberOfTunnels = numberOfTunnels;
    }

    public void setMainSession(boolean mainSession) {
        this.mainSession = mainSession;
    }
}
