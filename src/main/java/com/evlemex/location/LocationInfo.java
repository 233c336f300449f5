/*
 * Holds the id, name, did and account number of one location as plain settable fields;
 * LinkHolder.refresh overwrites only the name and account number of a stored instance, so the id
 * and did stay as loaded or peered.
 */
package com.evlemex.location;

/**
 * The location that peering gave this link.
 */
public class LocationInfo {
    private String locationId;
    private String locationName;
    private String did;
    private String accountNo;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }
}
