package com.evlemex.tunnel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A frame on TUNNEL_ENDPOINT: its kind, a key (the egress nid or the tunnel id) and a body.
 * REGISTER and UNREGISTER go to the cloud with the egress as JSON; OPEN comes from the cloud with
 * the tunnel as JSON; DATA and CLOSE go both ways.
 */
public class TunnelFrame {
    public static final byte REGISTER = 1;
    public static final byte UNREGISTER = 2;
    public static final byte OPEN = 3;
    public static final byte DATA = 4;
    public static final byte CLOSE = 5;

    private final byte kind;
    private final String key;
    private final byte[] body;

    private TunnelFrame(byte kind, String key, byte[] body) {
        this.kind = kind;
        this.key = key;
        this.body = body;
    }

    public static ByteBuffer encode(byte kind, String key, byte[] body) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + keyBytes.length + body.length);
        buffer.put(kind).putShort((short) keyBytes.length).put(keyBytes).put(body).flip();
        return buffer;
    }

    public static TunnelFrame decode(ByteBuffer buffer) {
        byte kind = buffer.get();
        byte[] keyBytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(keyBytes);
        byte[] body = new byte[buffer.remaining()];
        buffer.get(body);
        return new TunnelFrame(kind, new String(keyBytes, StandardCharsets.UTF_8), body);
    }

    public byte getKind() {
        return kind;
    }

    public String getKey() {
        return key;
    }

    public byte[] getBody() {
        return body;
    }
}
