package com.evlemex.edge.wrap;

import java.nio.ByteBuffer;

/**
 * A frame for the link: its type byte, then its content.
 */
public class BinaryMessage {
    private final byte type;
    private final byte[] content;

    public BinaryMessage(byte type, byte[] content) {
        this.type = type;
        this.content = content;
    }

    public ByteBuffer getEncodedMessage() {
        ByteBuffer buffer = ByteBuffer.allocate(content.length + 1);
        buffer.put(type).put(content).flip();
        return buffer;
    }
}
