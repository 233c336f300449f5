package com.evlemex.handling.jsonser;

/**
 * One snitch log event, hex encoded.
 */
public class SnitchWrapper {
    private String encoded;

    public void setEncoded(String encoded) {
        this.encoded = encoded;
    }
}
