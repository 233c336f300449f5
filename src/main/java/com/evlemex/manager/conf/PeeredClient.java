package com.evlemex.manager.conf;

import com.evlemex.handling.MessageHandler;
import com.evlemex.handling.Sender;
import com.evlemex.location.LocationInfo;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket link of a peered location to the link server; it names its did in a header.
 */
public class PeeredClient extends WebSocketClient implements Sender {
    private static final Logger logger = LoggerFactory.getLogger(PeeredClient.class);
    public static final String DID_HEADER = "did";

    private final MessageHandler messageHandler;
    private volatile long connectedSince;
    private volatile long pingSentNanos;
    private volatile long delayMs;

    /**
     * The TLS context is used for a wss URI.
     */
    public PeeredClient(URI linkServerUri, String did, LocationInfo locationInfo, SSLContext sslContext) {
        super(linkServerUri, Map.of(DID_HEADER, did));
        if ("wss".equalsIgnoreCase(linkServerUri.getScheme())) {
            setSocketFactory(sslContext.getSocketFactory());
        }
        messageHandler = new MessageHandler(locationInfo, this);
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        logger.info("Link to {} is up", getURI());
        connectedSince = System.currentTimeMillis();
        messageHandler.setConnected(true);
    }

    @Override
    public void onMessage(String message) {
        logger.debug("Ignoring text message on the link");
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        messageHandler.receive(bytes);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("Link to {} closed: {} {}", getURI(), code, reason);
        connectedSince = 0;
        messageHandler.setConnected(false);
    }

    @Override
    public void onError(Exception ex) {
        logger.warn("Link error: {}", ex.toString());
    }

    @Override
    public boolean sendBinary(ByteBuffer byteBuffer) {
        if (!isOpen()) {
            return false;
        }
        try {
            send(byteBuffer);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Measures the round trip to the link server; getDelay gives it when the pong came.
     */
    public void ping() {
        if (isOpen()) {
            pingSentNanos = System.nanoTime();
            sendPing();
        }
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        super.onWebsocketPong(conn, f);
        long sent = pingSentNanos;
        if (sent != 0) {
            pingSentNanos = 0;
            // Rounded up: a round trip never takes no time.
            delayMs = (System.nanoTime() - sent + 999_999) / 1_000_000;
        }
    }

    public long getDelay() {
        return delayMs;
    }

    public long getConnectionLength() {
        long since = connectedSince;
        return since == 0 || !isOpen() ? 0 : System.currentTimeMillis() - since;
    }

    /**
     * Waits for onClose, so that the link's consumers hear of the close before a new link opens.
     */
    public void shutdown() {
        try {
            closeBlocking();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
