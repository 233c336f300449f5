/*
 * Carries one DTO on the link as an id, a location id, a type name and the DTO as a JSON tree;
 * MAPPER builds it on decode through the empty constructor and field access, and the getters only
 * read.
 */
package com.evlemex.handling.xml.rpcmsg;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The envelope of a DTO on the link: type is the DTO's simple class name.
 */
public class ConnectorTransportWrapperObject {
    private String id;
    private String locationId;
    private String type;
    private JsonNode payload;

    public ConnectorTransportWrapperObject() {
    }

    public ConnectorTransportWrapperObject(String id, String locationId, String type, JsonNode payload) {
        this.id = id;
        this.locationId = locationId;
        this.type = type;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getType() {
        return type;
    }

    public JsonNode getPayload() {
        return payload;
    }
}
