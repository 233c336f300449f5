package com.evlemex.handling.jsonser;

/**
 * The cloud asks for the link's inventory.
 */
public class RequestInventoryFromLocation {
}
