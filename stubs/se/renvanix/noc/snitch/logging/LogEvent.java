// Stand-in for the se.renvanix snitch library, written from its callers here.
package se.renvanix.noc.snitch.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import se.renvanix.noc.snitch.identity.SnitchIdentity;

/**
 * One logback event with the identity it is sent under.
 */
public class LogEvent {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ILoggingEvent event;
    private final SnitchIdentity identity;

    public LogEvent(ILoggingEvent event, SnitchIdentity identity) {
        this.event = event;
        this.identity = identity;
    }

    public ILoggingEvent getEvent() {
        return event;
    }

    /**
     * The event and the identity's attributes, serialised as JSON.
     */
    public byte[] getBytes() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("time", event.getTimeStamp());
        map.put("level", event.getLevel().toString());
        map.put("logger", event.getLoggerName());
        map.put("thread", event.getThreadName());
        map.put("message", event.getFormattedMessage());
        map.put("attributes", identity.getAdditionalAttributes());
        try {
            return MAPPER.writeValueAsBytes(map);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
