/*
 * Relays one tunnel between the link and a TCP or UDP destination, counting bytes each way in its
 * own Statistics. connect must run before toEgress or close, because both act on the connect
 * future it stores. Bytes read from the destination are wrapped in DATA frames and passed to
 * sendToLink. Bytes from the link are written once the connect has succeeded. When the
 * destination's channel closes, a CLOSE frame goes to the link unless the link closed the tunnel
 * itself, and then the onClosed callback receives this switch.
 */
package com.evlemex.tunnel;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.nio.ByteBuffer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One active tunnel: carries bytes between the link and the destination's channel and counts them.
 */
public class ChannelSwitch {
    private static final Logger logger = LoggerFactory.getLogger(ChannelSwitch.class);

    /**
     * Key of every DATA and CLOSE frame this switch sends to the link.
     */
    private final String tunnelId;
    private final TunnelEndpointId tunnelEgressId;
    private final TunnelEndpointId tunnelIngressId;
    private final String userId;
    private final Statistics statistics = new Statistics();
    /**
     * Takes an encoded frame; its Boolean result is ignored by this class.
     */
    private final Function<ByteBuffer, Boolean> sendToLink;
    /**
     * Null until connect runs; written on the caller's thread and read from event-loop threads by
     * toEgress and close, hence volatile.
     */
    private volatile ChannelFuture connectFuture;
    /**
     * Set by close before the channel is closed, so the close listener sees it and does not echo a
     * CLOSE frame back to the link.
     */
    private volatile boolean closedByLink;

    public ChannelSwitch(String tunnelId, TunnelEndpointId tunnelEgressId, TunnelEndpointId tunnelIngressId, String userId, Function<ByteBuffer, Boolean> sendToLink) {
        this.tunnelId = tunnelId;
        this.tunnelEgressId = tunnelEgressId;
        this.tunnelIngressId = tunnelIngressId;
        this.userId = userId;
        this.sendToLink = sendToLink;
    }

    /**
     * Connects to the destination, TCP or UDP. onClosed is called once the destination's channel
     * closed, or its connect failed; the link is then told, unless it closed the tunnel itself.
     */
    public void connect(EventLoopGroup group, String hostname, int port, boolean udp, Consumer<ChannelSwitch> onClosed) {
        // The channel class follows the udp flag, and a connect that takes longer than 10 seconds
        // fails.
        Bootstrap bootstrap = new Bootstrap().group(group)
                .channel(udp ? NioDatagramChannel.class : NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
                .handler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        try {
                            // A datagram channel delivers DatagramPacket messages and a socket
                            // channel delivers ByteBuf, so the payload is taken from whichever
                            // arrived.
                            ByteBuf content = msg instanceof DatagramPacket ? ((DatagramPacket) msg).content() : (ByteBuf) msg;
                            // Copies the readable bytes so the message can be released in the
                            // finally block whatever sendToLink does with the frame.
                            byte[] bytes = ByteBufUtil.getBytes(content);
                            // Destination-to-link bytes count toward ingress; for example a
                            // 1500-byte read adds 0 to egress and 1500 to ingress.
                            statistics.add(0, bytes.length);
                            logger.trace("Tunnel {}: {} bytes to ingress", tunnelId, bytes.length);
                            sendToLink.apply(TunnelFrame.encode(TunnelFrame.DATA, tunnelId, bytes));
                        } finally {
                            // Release runs in finally, so the buffer is freed even when encoding
                            // or sendToLink throws.
                            ReferenceCountUtil.release(msg);
                        }
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        logger.debug("Tunnel {} failed: {}", tunnelId, cause.toString());
                        // Closing the channel completes its close future, which runs the listener
                        // below that reports the tunnel closed.
                        ctx.close();
                    }
                });
        logger.trace("Tunnel {}: connecting to {}:{} {}", tunnelId, hostname, port, udp ? "udp" : "tcp");
        connectFuture = bootstrap.connect(hostname, port);
        // The listener runs once the connect completes, whether it succeeded or failed.
        connectFuture.addListener((ChannelFuture future) -> {
            if (!future.isSuccess()) {
                logger.info("Tunnel {} failed to connect to {}:{}: {}", tunnelId, hostname, port, future.cause().toString());
            }
            // Netty closes the channel of a failed connect, so this listener fires on both paths
            // and every tunnel reaches onClosed.
            future.channel().closeFuture().addListener(closed -> {
                logger.trace("Tunnel {} closed", tunnelId);
                // Skips the CLOSE frame when the link asked for the close, since the link already
                // knows.
                if (!closedByLink) {
                    sendToLink.apply(TunnelFrame.encode(TunnelFrame.CLOSE, tunnelId, new byte[0]));
                }
                onClosed.accept(this);
            });
        });
    }

    /**
     * Bytes from the link; they wait for the connect to complete.
     */
    public void toEgress(byte[] bytes) {
        // Link-to-destination bytes are counted as egress when they arrive, before the connect
        // outcome is known.
        statistics.add(bytes.length, 0);
        logger.trace("Tunnel {}: {} bytes to egress", tunnelId, bytes.length);
        // Before the connect completes, the write waits in a listener; once it has completed,
        // Netty notifies a newly added listener at once.
        connectFuture.addListener((ChannelFuture future) -> {
            // After a failed connect the bytes are not written.
            if (future.isSuccess()) {
                // Wraps the array without copying it, so the caller must not reuse it.
                future.channel().writeAndFlush(Unpooled.wrappedBuffer(bytes));
            }
        });
    }

    /**
     * The link closed the tunnel.
     */
    public void close() {
        // The flag has to be set before the close so the close listener reads it.
        closedByLink = true;
        // Reads the volatile field once; it stays null if connect was never called, and then there
        // is no channel to close.
        ChannelFuture future = connectFuture;
        if (future != null) {
            future.channel().close();
        }
    }

    public String getTunnelId() {
        return tunnelId;
    }

    public TunnelEndpointId getTunnelEgressId() {
        return tunnelEgressId;
    }

    public TunnelEndpointId getTunnelIngressId() {
        return tunnelIngressId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the live counters, which keep changing while the tunnel is open.
     */
    public Statistics getStatistics() {
        return statistics;
    }
}
