/*
 * Gathers one location's inventory: its id, its controller's did, a chassis count, a time, and the
 * items in the order add was called; like InventoryItem, it has setters but no getters.
 */
package com.evlemex.handling.jsonser;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to RequestInventoryFromLocation: the link's items.
 */
public class InventoryList {
    private String locationId;
    private String locationControllerDid;
    private int chassisPresent;
    private long time;
    /**
     * Starts empty rather than null, so a list with no items still has a list to read.
     */
    private List<InventoryItem> items = new ArrayList<>();

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationControllerDid(String locationControllerDid) {
        this.locationControllerDid = locationControllerDid;
    }

    public void setChassisPresent(int chassisPresent) {
        this.chassisPresent = chassisPresent;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void add(InventoryItem item) {
        items.add(item);
    }
}
