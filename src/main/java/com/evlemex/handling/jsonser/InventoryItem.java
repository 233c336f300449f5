/*
 * Holds one inventory entry as state that is only written: each field has a setter and none has a
 * getter, so its values can be read back only by field access, such as
 * TransportWrapperHelper.MAPPER uses.
 */
package com.evlemex.handling.jsonser;

public class InventoryItem {
    private String classString;
    private String did;
    private String productType;
    private String version;
    private String locationId;
    /**
     * Primitive, so an item whose time is never set carries 0.
     */
    private long time;
    private boolean shadow;
    /**
     * Boxed, like the next two fields, so each stays null until set and an unset value is told
     * apart from 0.
     */
    private Long firstSeenAtLocation;
    private Long lastSeenAtLocation;
    private Long lastGoodDataAtLocation;

    public void setClassString(String classString) {
        this.classString = classString;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public void setFirstSeenAtLocation(Long firstSeenAtLocation) {
        this.firstSeenAtLocation = firstSeenAtLocation;
    }

    public void setLastSeenAtLocation(Long lastSeenAtLocation) {
        this.lastSeenAtLocation = lastSeenAtLocation;
    }

    public void setLastGoodDataAtLocation(Long lastGoodDataAtLocation) {
        this.lastGoodDataAtLocation = lastGoodDataAtLocation;
    }
}
