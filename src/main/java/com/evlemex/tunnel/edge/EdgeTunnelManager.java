/*
 * Holds this location's waiting egresses keyed by nid, and the tunnels the cloud opened to them
 * keyed by tunnel id. Egresses are persisted through the repository; each one is built with a TLS
 * context when it is HTTPS and is then checked by connecting to its destination. A check whose
 * result differs from the stored availability re-registers the egress on the executor. REGISTER
 * and UNREGISTER are sent only after tunnelSupportVerified has been called, and a link disconnect
 * clears that flag. Frames from the cloud enter through receive. OPEN builds a ChannelSwitch; when
 * its channel closes, closed removes it and folds its byte counts into per-user statistics.
 */
package com.evlemex.tunnel.edge;

import com.evlemex.cloud.tunnel.v1.TunnelType;
import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.tunnel.ChannelSwitch;
import com.evlemex.tunnel.Statistics;
import com.evlemex.tunnel.TunnelEndpointId;
import com.evlemex.tunnel.TunnelFrame;
import com.evlemex.tunnel.WaitingEgress;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.FingerprintTrustManagerFactory;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The waiting egresses of a location and the tunnels the cloud opens to them. An egress is
 * registered with the cloud once the cloud verified tunnel support, and again when its
 * destination's availability changes.
 */
public class EdgeTunnelManager implements TunnelManager {
    private static final Logger logger = LoggerFactory.getLogger(EdgeTunnelManager.class);
    /**
     * Connect timeout for a destination check, in milliseconds.
     */
    private static final int VERIFY_TIMEOUT_MS = 5000;

    private final String locationId;
    private final WaitingEgressRepository waitingEgressRepository;
    private final NioEventLoopGroup eventLoopGroup;
    private final Executor executor;
    /**
     * Keyed by egress nid; put replaces an entry with the same nid.
     */
    protected final Map<String, WaitingEgressHolder> waitingEgresses = new ConcurrentHashMap<>();
    /**
     * Keyed by tunnel id, from OPEN until the switch's channel closes.
     */
    private final Map<String, ChannelSwitch> actives = new ConcurrentHashMap<>();
    /**
     * Keyed by user id; holds only the totals of closed tunnels.
     */
    private final Map<String, UserTunnelStatistics> statistics = new ConcurrentHashMap<>();
    /**
     * Cleared on disconnect; while false, registerWaitingEgress sends nothing.
     */
    private volatile boolean tunnelSupportVerified;
    /**
     * Until setSendToLink is called, every frame is dropped and reported as not sent.
     */
    private volatile BiFunction<String, ByteBuffer, Boolean> sendToLink = (id, buffer) -> false;

    public EdgeTunnelManager(String locationId, WaitingEgressRepository waitingEgressRepository, NioEventLoopGroup eventLoopGroup, Executor executor) {
        this.locationId = locationId;
        this.waitingEgressRepository = waitingEgressRepository;
        this.eventLoopGroup = eventLoopGroup;
        this.executor = executor;
        for (WaitingEgressDefinition definition : waitingEgressRepository.loadAll()) {
            try {
                // tunnelSupportVerified is still false here, so a check result is recorded but not
                // registered. A definition whose TLS context fails is logged and left out of the
                // map, since put throws before inserting it.
                verify(put(definition));
            } catch (SSLException e) {
                logger.error("Failed to load waiting egress {}", definition.getEgressId(), e);
            }
        }
    }

    public void setSendToLink(BiFunction<String, ByteBuffer, Boolean> sendToLink) {
        this.sendToLink = sendToLink;
    }

    public WaitingEgress createWaitingEgress(String egressId, String localLocationId, String hostname, int port, String descriptiveName, String streamingProtocol,
                                             String type, String subtype, String productType, String fingerprint) throws SSLException {
        // Same as the full overload with no URI path.
        return createWaitingEgress(egressId, localLocationId, hostname, port, descriptiveName, streamingProtocol, type, subtype, productType, fingerprint, null);
    }

    /**
     * Saves the egress, registers it and verifies its destination. An HTTPS egress's TLS context is
     * made here: that is what throws.
     */
    public WaitingEgress createWaitingEgress(String egressId, String localLocationId, String hostname, int port, String descriptiveName, String streamingProtocol,
                                             String type, String subtype, String productType, String fingerprint, String uriPath) throws SSLException {
        // A new egress gets the current time as its creation time.
        WaitingEgressDefinition definition = new WaitingEgressDefinition(new TunnelEndpointId(localLocationId, egressId), hostname, port, descriptiveName,
                streamingProtocol, type, subtype, productType, fingerprint, uriPath, System.currentTimeMillis());
        // The TLS context is built before saving, so a failure throws before anything is
        // persisted.
        WaitingEgress waitingEgress = put(definition);
        waitingEgressRepository.save(definition);
        logger.info("Created waiting egress {} to {}:{}", egressId, hostname, port);
        // Registers as unavailable first. If the check then succeeds, the stored state is
        // unverified and available is true, so changed is true and a second REGISTER reports it
        // available.
        registerWaitingEgress(waitingEgress, false);
        verify(waitingEgress);
        return waitingEgress;
    }

    /**
     * Replaces an egress's fields; false when there is no such egress or its TLS context fails.
     */
    public boolean updateWaitingEgress(String egressId, String localLocationId, String hostname, int port, String descriptiveName, String streamingProtocol,
                                       String type, String subtype, String productType, String fingerprint, String uriPath) {
        WaitingEgressHolder holder = waitingEgresses.get(egressId);
        if (holder == null) {
            return false;
        }
        // Keeps the original creation time across the update.
        WaitingEgressDefinition definition = new WaitingEgressDefinition(new TunnelEndpointId(localLocationId, egressId), hostname, port, descriptiveName,
                streamingProtocol, type, subtype, productType, fingerprint, uriPath, holder.getWaitingEgress().getDefinition().getTimeCreated());
        try {
            // put installs a fresh, unverified WaitingEgress, so the update is registered as
            // unavailable and re-checked; tunnels already active keep their current channels.
            WaitingEgress waitingEgress = put(definition);
            waitingEgressRepository.save(definition);
            registerWaitingEgress(waitingEgress, false);
            verify(waitingEgress);
            return true;
        } catch (SSLException e) {
            logger.error("Failed to update waiting egress {}", egressId, e);
            return false;
        }
    }

    /**
     * Only an egress of the HTTPS type gets a TLS context; with a fingerprint, the certificate
     * must match it as a SHA-256 fingerprint.
     */
    private WaitingEgress put(WaitingEgressDefinition definition) throws SSLException {
        SslContext sslContext = null;
        if (TunnelType.TUNNEL_TYPE_HTTPS.name().equals(definition.getType())) {
            SslContextBuilder builder = SslContextBuilder.forClient();
            if (definition.getFingerprint() != null && !definition.getFingerprint().isBlank()) {
                builder.trustManager(FingerprintTrustManagerFactory.builder("SHA-256").fingerprints(definition.getFingerprint()).build());
            } else {
                // A local destination's certificate is seldom signed by a known CA; the tunnel's
                // TLS is between the user and the destination.
                builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
            }
            sslContext = builder.build();
        }
        WaitingEgress waitingEgress = new WaitingEgress(definition, sslContext);
        waitingEgresses.put(waitingEgress.getKey(), new WaitingEgressHolder(waitingEgress));
        return waitingEgress;
    }

    /**
     * Connects to the destination (and for HTTPS completes a TLS handshake); a change of its
     * availability is registered with the cloud.
     */
    private void verify(WaitingEgress waitingEgress) {
        // Only the protocol text "udp", in any case, selects a datagram channel; anything else,
        // null included, uses TCP.
        boolean udp = "udp".equalsIgnoreCase(waitingEgress.getStreamingProtocol());
        SslContext sslContext = waitingEgress.getSslContext();
        Bootstrap bootstrap = new Bootstrap().group(eventLoopGroup)
                .channel(udp ? NioDatagramChannel.class : NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, VERIFY_TIMEOUT_MS)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        if (sslContext != null) {
                            // Host and port are passed as the peer for the TLS engine.
                            channel.pipeline().addLast(sslContext.newHandler(channel.alloc(), waitingEgress.getHostname(), waitingEgress.getPort()));
                        }
                        channel.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                // A failed handshake fails the verification below.
                                ctx.close();
                            }
                        });
                    }
                });
        // There are three outcomes: the connect failed, a TLS handshake must still finish, or a
        // plain connect succeeded.
        bootstrap.connect(waitingEgress.getHostname(), waitingEgress.getPort()).addListener((ChannelFuture future) -> {
            if (!future.isSuccess()) {
                verified(waitingEgress, false);
            } else if (sslContext != null) {
                // The handshake future completes on success or failure; the handler above closes
                // the channel on a handshake error, and that failure is reported here as
                // unavailable.
                future.channel().pipeline().get(SslHandler.class).handshakeFuture().addListener(handshake -> {
                    verified(waitingEgress, handshake.isSuccess());
                    // The channel is closed only after the result is recorded; it existed only for
                    // the check.
                    future.channel().close();
                });
            } else {
                verified(waitingEgress, true);
                future.channel().close();
            }
        });
    }

    private void verified(WaitingEgress waitingEgress, boolean available) {
        // True when the new result differs from the stored one. For example, stored verified true
        // gives a need-verification value of false, and available false equals that, so it
        // changed; stored false with available false gives true against false, so it did not.
        boolean changed = waitingEgress.destinationNeedVerification() == available;
        waitingEgress.setVerified(available);
        logger.debug("Waiting egress {} available: {}", waitingEgress.getKey(), available);
        // Skips egresses removed while their check was in flight, so a removed egress is not
        // registered again.
        if (changed && waitingEgresses.containsKey(waitingEgress.getKey())) {
            // Registration runs on the executor instead of the event-loop thread that completed
            // the check.
            executor.execute(() -> registerWaitingEgress(waitingEgress, available));
        }
    }

    /**
     * Sends a register frame; nothing before the cloud verified tunnel support.
     */
    public boolean registerWaitingEgress(WaitingEgress waitingEgress, boolean available) {
        // Returns false without touching the holder until the cloud has verified tunnel support.
        if (!tunnelSupportVerified) {
            return false;
        }
        WaitingEgressHolder holder = waitingEgresses.get(waitingEgress.getKey());
        if (holder != null) {
            holder.setTimeLastCloudSync(System.currentTimeMillis());
        }
        // The definition's getters become JSON fields, and the availability is added beside them.
        ObjectNode body = TransportWrapperHelper.MAPPER.valueToTree(waitingEgress.getDefinition());
        body.put("available", available);
        return send(TunnelFrame.REGISTER, waitingEgress.getKey(), body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void tunnelSupportVerified() {
        // The flag must be set first, since registerWaitingEgress checks it for every egress sent
        // next.
        tunnelSupportVerified = true;
        waitingEgresses.values().forEach(holder -> registerWaitingEgress(holder.getWaitingEgress(), !holder.getWaitingEgress().destinationNeedVerification()));
    }

    /**
     * Re-verifies every destination; those whose availability changed are registered again.
     */
    public void pollWork() {
        // Each check runs asynchronously; only a changed result leads to a REGISTER.
        waitingEgresses.values().forEach(holder -> verify(holder.getWaitingEgress()));
    }

    /**
     * A tunnel frame from the cloud.
     */
    public boolean receive(String id, ByteBuffer byteBuffer) {
        // For OPEN, DATA and CLOSE the key is the tunnel id.
        TunnelFrame frame = TunnelFrame.decode(byteBuffer);
        ChannelSwitch channelSwitch;
        switch (frame.getKind()) {
            case TunnelFrame.OPEN:
                return open(frame);
            case TunnelFrame.DATA:
                channelSwitch = actives.get(frame.getKey());
                if (channelSwitch == null) {
                    // DATA for a tunnel that is not active is answered with a CLOSE, so the cloud
                    // stops sending it.
                    return send(TunnelFrame.CLOSE, frame.getKey(), new byte[0]);
                }
                channelSwitch.toEgress(frame.getBody());
                return true;
            case TunnelFrame.CLOSE:
                channelSwitch = actives.get(frame.getKey());
                // CLOSE for an unknown tunnel is ignored and still counted as handled.
                if (channelSwitch != null) {
                    channelSwitch.close();
                }
                return true;
            default:
                logger.warn("Unknown tunnel frame {}", frame.getKind());
                return false;
        }
    }

    private boolean open(TunnelFrame frame) {
        try {
            // The body is JSON with the fields egress, ingressLocationId, ingressNid and userId;
            // path with asText reads a missing field as empty text instead of throwing.
            JsonNode open = TransportWrapperHelper.MAPPER.readTree(frame.getBody());
            WaitingEgressHolder holder = waitingEgresses.get(open.path("egress").asText());
            if (holder == null) {
                logger.info("Tunnel {} to an unknown egress {}", frame.getKey(), open.path("egress").asText());
                return send(TunnelFrame.CLOSE, frame.getKey(), new byte[0]);
            }
            WaitingEgress waitingEgress = holder.getWaitingEgress();
            ChannelSwitch channelSwitch = new ChannelSwitch(frame.getKey(), waitingEgress.getTunnelEgressId(),
                    new TunnelEndpointId(open.path("ingressLocationId").asText(), open.path("ingressNid").asText()),
                    open.path("userId").asText(), buffer -> sendToLink.apply(locationId, buffer));
            // Stored before connecting, so DATA frames that arrive during the connect find the
            // switch and wait on its connect future.
            actives.put(frame.getKey(), channelSwitch);
            channelSwitch.connect(eventLoopGroup, waitingEgress.getHostname(), waitingEgress.getPort(),
                    "udp".equalsIgnoreCase(waitingEgress.getStreamingProtocol()), this::closed);
            return true;
        } catch (Exception e) {
            logger.warn("Bad tunnel open {}: {}", frame.getKey(), e.toString());
            return send(TunnelFrame.CLOSE, frame.getKey(), new byte[0]);
        }
    }

    private void closed(ChannelSwitch channelSwitch) {
        // Removes only when this exact switch is still stored under its id, so its bytes are
        // folded into the statistics once and a newer tunnel with the same id stays.
        if (actives.remove(channelSwitch.getTunnelId(), channelSwitch)) {
            // Totals are grouped by user and then by the ingress location.
            statistics.computeIfAbsent(channelSwitch.getUserId(), UserTunnelStatistics::new).getStats()
                    .computeIfAbsent(channelSwitch.getTunnelIngressId().getLocationId(), key -> new Statistics())
                    .add(channelSwitch.getStatistics().getBytesToEgress(), channelSwitch.getStatistics().getBytesToIngress());
        }
    }

    /**
     * When the link drops, its tunnels are closed and registration waits for the next verify.
     */
    public void setConnectionStatus(String id, boolean connected) {
        // Closing each switch sets its closedByLink flag, so no CLOSE frames go to the dropped
        // link; closed then removes each switch as its channel closes. A reconnect does nothing
        // here; registration resumes with tunnelSupportVerified.
        if (!connected) {
            tunnelSupportVerified = false;
            actives.values().forEach(ChannelSwitch::close);
        }
    }

    private boolean send(byte kind, String key, byte[] body) {
        // Every frame goes out on the link named by this location's id.
        return sendToLink.apply(locationId, TunnelFrame.encode(kind, key, body));
    }

    @Override
    public List<WaitingEgress> listWaitingEgresses() {
        return waitingEgresses.values().stream().map(WaitingEgressHolder::getWaitingEgress).collect(Collectors.toList());
    }

    public List<WaitingEgressDefinition> getWaitingEgressDefinitions() {
        return listWaitingEgresses().stream().map(WaitingEgress::getDefinition).collect(Collectors.toList());
    }

    public List<WaitingEgressInfo> listWaitingEgressInfos() {
        return listWaitingEgresses().stream().map(egress -> new WaitingEgressInfo(egress.getTunnelEgressId(),
                egress.getDefinition().getProductType(), !egress.destinationNeedVerification(),
                egress.getDefinition().getTimeCreated(), egress.getTimeLastSeen())).collect(Collectors.toList());
    }

    @Override
    public boolean removeWaitingEgress(String nid) {
        // Removed from the map first, so a check still in flight finds no entry and does not
        // register the egress again.
        WaitingEgressHolder holder = waitingEgresses.remove(nid);
        if (holder == null) {
            return false;
        }
        waitingEgressRepository.delete(nid);
        // Tunnels to this egress are closed as if the link asked, so none of them sends a CLOSE
        // frame.
        actives.values().stream().filter(active -> nid.equals(active.getTunnelEgressId().getNid())).forEach(ChannelSwitch::close);
        if (tunnelSupportVerified) {
            // Sends UNREGISTER only while tunnel support is verified.
            send(TunnelFrame.UNREGISTER, nid, new byte[0]);
        }
        return true;
    }

    @Override
    public boolean setWaitingEgressUriPath(String nid, String uriPath) {
        WaitingEgressHolder holder = waitingEgresses.get(nid);
        if (holder == null) {
            return false;
        }
        // Changes the stored definition in place, unlike updateWaitingEgress, so the verification
        // state and last-seen time are kept.
        holder.getWaitingEgress().getDefinition().setUriPath(uriPath);
        waitingEgressRepository.save(holder.getWaitingEgress().getDefinition());
        registerWaitingEgress(holder.getWaitingEgress(), !holder.getWaitingEgress().destinationNeedVerification());
        return true;
    }

    @Override
    public List<ChannelSwitch> listActivesWithRemoteIngress() {
        // An active tunnel is remote when its ingress location differs from this manager's
        // location; the method below takes the rest.
        return actives.values().stream().filter(active -> !locationId.equals(active.getTunnelIngressId().getLocationId())).collect(Collectors.toList());
    }

    @Override
    public List<ChannelSwitch> listActivesWithLocalIngress() {
        return actives.values().stream().filter(active -> locationId.equals(active.getTunnelIngressId().getLocationId())).collect(Collectors.toList());
    }

    @Override
    public List<UserTunnelStatistics> getStatistics() {
        // The list is a copy, but each UserTunnelStatistics in it is the live object.
        return new ArrayList<>(statistics.values());
    }

    @Override
    public Map<String, Statistics> getOpenConnectionsStatistics(String userId) {
        // Builds new totals per ingress location from the user's active tunnels, reading each live
        // counter once.
        Map<String, Statistics> open = new HashMap<>();
        actives.values().stream().filter(active -> userId.equals(active.getUserId())).forEach(active ->
                open.computeIfAbsent(active.getTunnelIngressId().getLocationId(), key -> new Statistics())
                        .add(active.getStatistics().getBytesToEgress(), active.getStatistics().getBytesToIngress()));
        return open;
    }
}
