package com.evlemex.edge.wrap;

/**
 * The first byte of each binary frame on the link.
 */
public enum BinaryMessageType {
    /** A JSON envelope carrying one DTO. */
    DTO((byte) 1),
    /** A tunnel frame. */
    TUNNEL_ENDPOINT((byte) 2);

    private final byte value;

    BinaryMessageType(byte value) {
        this.value = value;
    }

    public byte getByte() {
        return value;
    }
}
