// Stand-in for the se.renvanix snitch library, written from its callers here.
package se.renvanix.noc.snitch;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import se.renvanix.noc.snitch.identity.SnitchIdentity;
import se.renvanix.noc.snitch.logging.LogEvent;

/**
 * Hands every log event of the root logger to a callback, as a LogEvent.
 */
public class Snitch {

    public interface EventCallback {
        void onEvent(Object logEvent, String eventKey, Object metric);
    }

    public static class Builder {
        private final SnitchIdentity identity;
        private final SnitchConfig config = new SnitchConfig();
        private EventCallback callback;

        public Builder(SnitchIdentity identity) {
            this.identity = identity;
        }

        public Builder withLogging(boolean logging, EventCallback callback) {
            this.callback = logging ? callback : null;
            return this;
        }

        public Builder withMetrics(Consumer<SnitchConfig> configurer) {
            configurer.accept(config);
            return this;
        }

        public Snitch build() {
            if (callback != null) {
                LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
                SnitchAppender appender = new SnitchAppender(identity, callback);
                appender.setContext(context);
                appender.setName("snitch");
                appender.start();
                context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
            }
            return new Snitch();
        }
    }

    private static class SnitchAppender extends AppenderBase<ILoggingEvent> {
        private final ThreadLocal<Boolean> handingOn = ThreadLocal.withInitial(() -> false);
        private final SnitchIdentity identity;
        private final EventCallback callback;

        SnitchAppender(SnitchIdentity identity, EventCallback callback) {
            this.identity = identity;
            this.callback = callback;
        }

        @Override
        protected void append(ILoggingEvent event) {
            // An event logged while one is handed on would loop back here.
            if (handingOn.get()) {
                return;
            }
            handingOn.set(true);
            try {
                callback.onEvent(new LogEvent(event, identity), event.getLoggerName(), null);
            } finally {
                handingOn.set(false);
            }
        }
    }
}
