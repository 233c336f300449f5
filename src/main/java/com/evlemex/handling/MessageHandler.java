/*
 * Routes the frames of one location's link, with the first byte of each frame choosing the route.
 * The DTO byte sends the rest of the frame to the envelope decoder, whose type name is looked up
 * among the DTO classes declared by registered consumers, and the decoded wrapper goes to every
 * consumer's message switch. Any other byte goes to the callback registered for it. Consumers and
 * callbacks share the handler's sender and learn the connection state when they register and again
 * on every setConnected, so registration and connection may happen in either order.
 */
package com.evlemex.handling;

import com.evlemex.edge.wrap.BinaryMessageType;
import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.handling.xml.rpcmsg.ConnectorTransportWrapperObject;
import com.evlemex.location.LocationInfo;
import com.evlemex.services.AbstractService;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One per peered client: hands received DTOs to the consumers and other frames to the handler of
 * their type, and tells both when the link goes up or down.
 */
public class MessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(MessageHandler.class);

    private final LocationInfo locationInfo;
    private final Sender sender;
    private final List<AbstractService> consumers = new CopyOnWriteArrayList<>();
    /**
     * One callback per type byte; registering the same byte again replaces the earlier one.
     */
    private final Map<Byte, BinaryCallbackInterface> handlers = new ConcurrentHashMap<>();
    /** DTO classes by their simple name, as the consumers registered them. */
    private final Map<String, Class<?>> types = new ConcurrentHashMap<>();
    private final TransportWrapperHelper transportWrapperHelper = new TransportWrapperHelper();
    /**
     * Volatile, so registrations on other threads see the latest value written by setConnected.
     */
    private volatile boolean connected;

    public MessageHandler(LocationInfo locationInfo, Sender sender) {
        this.locationInfo = locationInfo;
        this.sender = sender;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void addMessageConsumer(AbstractService service) {
        // Two DTO classes with the same simple name share one key, and the later registration
        // wins.
        service.getMessageSwitch().getTypes().forEach(type -> types.put(type.getSimpleName(), type));
        service.setSender(sender);
        consumers.add(service);
        // Told the current state at once, so a consumer added after the link is up still learns
        // it.
        service.setConnected(connected);
    }

    public SendToLink addHandler(byte type, BinaryCallbackInterface callback) {
        handlers.put(type, callback);
        callback.setConnectionStatus(locationInfo.getLocationId(), connected);
        // The returned SendToLink is bound to this type byte and the shared sender.
        return new SendToLink(type, sender);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        consumers.forEach(service -> service.setConnected(connected));
        handlers.values().forEach(handler -> handler.setConnectionStatus(locationInfo.getLocationId(), connected));
    }

    /**
     * A frame from the link; an unknown type or DTO is logged and dropped.
     */
    public void receive(ByteBuffer frame) {
        if (!frame.hasRemaining()) {
            return;
        }
        byte type = frame.get();
        // DTO frames are checked first, so a callback registered under the DTO byte never receives
        // frames.
        if (type == BinaryMessageType.DTO.getByte()) {
            receiveDto(frame);
        } else {
            BinaryCallbackInterface handler = handlers.get(type);
            if (handler == null) {
                logger.warn("No handler for binary message type {}", type);
            } else {
                // The slice starts just after the type byte, so the callback sees only the
                // content.
                handler.receive(locationInfo.getLocationId(), frame.slice());
            }
        }
    }

    private void receiveDto(ByteBuffer frame) {
        try {
            ConnectorTransportWrapperObject envelope = transportWrapperHelper.decodeEnvelope(frame);
            // A missing type name is treated like an unknown one.
            Class<?> dtoClass = envelope.getType() == null ? null : types.get(envelope.getType());
            if (dtoClass == null) {
                logger.warn("Dropping message of unknown type {}", envelope.getType());
                return;
            }
            MessageWrapper wrapper = new MessageWrapper(transportWrapperHelper.decodePayload(envelope, dtoClass), envelope);
            for (AbstractService consumer : consumers) {
                // Every consumer gets the same wrapper, in registration order.
                consumer.getMessageSwitch().handle(wrapper);
            }
        } catch (Exception e) {
            // Logs only the exception text. A failure in one consumer also stops delivery to the
            // consumers after it.
            logger.warn("Dropping message that could not be handled: {}", e.toString());
        }
    }
}
