package com.evlemex.handling.jsonser;

/**
 * The answer to a VerifyRequest; it goes out under the request's id.
 */
public class VerifyResponse {
    private String locationId;
    private String did;

    public VerifyResponse(String locationId, String did) {
        this.locationId = locationId;
        this.did = did;
    }
}
