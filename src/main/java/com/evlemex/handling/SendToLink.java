package com.evlemex.handling;

import java.nio.ByteBuffer;

/**
 * Sends frames of one binary message type: the type byte goes first.
 */
public class SendToLink {
    private final byte type;
    private final Sender sender;

    public SendToLink(byte type, Sender sender) {
        this.type = type;
        this.sender = sender;
    }

    public boolean send(ByteBuffer byteBuffer) {
        ByteBuffer frame = ByteBuffer.allocate(byteBuffer.remaining() + 1);
        frame.put(type).put(byteBuffer.duplicate()).flip();
        return sender.sendBinary(frame);
    }
}
