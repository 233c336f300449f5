package com.evlemex.handling;

import java.nio.ByteBuffer;

public interface Sender {
    /**
     * False when the frame could not be sent, such as when the link is down.
     */
    boolean sendBinary(ByteBuffer byteBuffer);
}
