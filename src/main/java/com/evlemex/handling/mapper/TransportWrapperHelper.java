/*
 * Turns a DTO into a link frame and back. createBinaryMessageOfDto puts the DTO's JSON tree in a
 * ConnectorTransportWrapperObject and serialises that behind the DTO type byte; on receipt,
 * decodeEnvelope reads the envelope and decodePayload turns its payload into a class the caller
 * picks. All JSON goes through the one shared MAPPER, and every instance draws ids from the same
 * counter.
 */
package com.evlemex.handling.mapper;

import com.evlemex.edge.wrap.BinaryMessage;
import com.evlemex.edge.wrap.BinaryMessageType;
import com.evlemex.handling.jsonser.VerifyResponse;
import com.evlemex.handling.xml.rpcmsg.ConnectorTransportWrapperObject;
import com.evlemex.location.LocationInfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes DTOs into link frames (a type byte, then a JSON envelope) and decodes them.
 */
public class TransportWrapperHelper {
    private static final Logger logger = LoggerFactory.getLogger(TransportWrapperHelper.class);

    /**
     * Shared by the link and the web API: fields are (de)serialised directly.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * Seeded with the wall-clock milliseconds at class load; incrementAndGet keeps ids unique
     * within a run even across threads, e.g. a seed of 1000 gives "1001", then "1002".
     */
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    public String getNextId() {
        return String.valueOf(nextId.incrementAndGet());
    }

    /**
     * Null when the DTO could not be serialised.
     */
    public BinaryMessage createBinaryMessageOfDto(String id, LocationInfo locationInfo, Object dto) {
        try {
            ConnectorTransportWrapperObject envelope = new ConnectorTransportWrapperObject(id,
                    locationInfo == null ? null : locationInfo.getLocationId(),
                    dto.getClass().getSimpleName(), MAPPER.valueToTree(dto));
            return new BinaryMessage(BinaryMessageType.DTO.getByte(), MAPPER.writeValueAsBytes(envelope));
        } catch (Exception e) {
            // Any failure, whether from building the tree or from writing the bytes, ends here,
            // and the caller gets null instead of an exception.
            logger.error("Failed to encode {}", dto.getClass().getSimpleName(), e);
            return null;
        }
    }

    public BinaryMessage createVerifyResponseAsBinaryMessage(String id, LocationInfo locationInfo) {
        // Unlike the general method, locationInfo must not be null here, because its getters run
        // before the envelope is built.
        return createBinaryMessageOfDto(id, locationInfo, new VerifyResponse(locationInfo.getLocationId(), locationInfo.getDid()));
    }

    /**
     * The envelope of a DTO frame whose type byte is already read.
     */
    public ConnectorTransportWrapperObject decodeEnvelope(ByteBuffer byteBuffer) throws IOException {
        byte[] bytes = new byte[byteBuffer.remaining()];
        // Consumes every remaining byte, leaving the buffer's position at its limit.
        byteBuffer.get(bytes);
        return MAPPER.readValue(bytes, ConnectorTransportWrapperObject.class);
    }

    public <T> T decodePayload(ConnectorTransportWrapperObject envelope, Class<T> type) throws IOException {
        // MAPPER ignores unknown properties, so a payload with extra fields still maps onto the
        // type.
        return MAPPER.treeToValue(envelope.getPayload(), type);
    }
}
