package com.evlemex.handling;

import java.nio.ByteBuffer;

/**
 * Receives the frames of one binary message type, and the link's state.
 */
public interface BinaryCallbackInterface {
    boolean receive(String id, ByteBuffer byteBuffer);

    void setConnectionStatus(String id, boolean connected);
}
