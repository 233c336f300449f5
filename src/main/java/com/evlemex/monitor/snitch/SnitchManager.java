/*
 * Forwards the snitch library's log events to the link's binary transport through a bounded queue
 * that one background thread drains. getOrCreateSnitch builds the Snitch once, using an SSL
 * identity made from the certificate store, and starts the sender thread. Each log event at or
 * above loggingLevel is hex-encoded, wrapped by the mapper into a binary message and queued. The
 * thread polls the queue and hands each message to the Sender, which setSender must supply before
 * messages flow; after a failed send it waits on a lock that setConnected(true) releases. shutdown
 * only clears the running flag.
 */
package com.evlemex.monitor.snitch;

import ch.qos.logback.classic.Level;

import com.evlemex.edge.wrap.BinaryMessage;
import com.evlemex.handling.Sender;
import com.evlemex.handling.jsonser.SnitchWrapper;
import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.location.LocationInfo;
import com.evlemex.util.CertificateStore;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.renvanix.noc.snitch.Snitch;
import se.renvanix.noc.snitch.identity.SSLIdentity;
import se.renvanix.noc.snitch.identity.SnitchIdentity;
import se.renvanix.noc.snitch.logging.LogEvent;

public class SnitchManager {
    private static final Logger logger = LoggerFactory.getLogger(SnitchManager.class);
    private final LocationInfo locationInfo;

    String application;
    private long interval = 1;
    private TimeUnit timeUnit = TimeUnit.MINUTES;
    private String realmId;
    private String accountId;
    private Sender sender;
    private CertificateStore certificateStore;
    private Snitch snitch;

    /**
     * Holds at most 1000 encoded messages. When it is full, addToQueue drops the oldest entry, so
     * recent events win over old ones.
     */
    LinkedBlockingDeque<ByteBuffer> queue = new LinkedBlockingDeque<>(1000);

    TransportWrapperHelper mapper = new TransportWrapperHelper();

    /**
     * Volatile because the sender thread reads it while shutdown writes it from another thread.
     */
    private volatile boolean running = true;
    private Thread thread;

    /**
     * Threshold for forwarding events. With DEBUG, an INFO event is sent and a TRACE event is not.
     */
    private Level loggingLevel = Level.DEBUG;

    public SnitchManager(CertificateStore certificateStore, String application, String realmId, String accountId) {
        this.certificateStore = certificateStore;
        this.application = application;
        this.realmId = realmId;
        locationInfo = certificateStore.getLocationInfo();
        this.accountId = accountId;
    }

    /**
     * Synchronized so that two first callers cannot both build a Snitch and start two sender
     * threads. Later calls return the same instance.
     */
    public synchronized Snitch getOrCreateSnitch() {
        if (snitch == null) {
            SnitchIdentity snitchIdentity = createIdentity();

            Snitch.Builder snitchBuilder = new Snitch.Builder(snitchIdentity)
                    .withLogging(true, (event, eventKey, metric) -> {
                        LogEvent logEvent = (LogEvent) event;
                        // This filter is the only gate between the library's logging and the
                        // transport.
                        if (logEvent.getEvent().getLevel().isGreaterOrEqual(loggingLevel)) {
                            send(logEvent.getBytes());
                        }
                    })
                    .withMetrics(snitchConfig -> snitchConfig.setReportInterval(interval, timeUnit));

            snitch = snitchBuilder.build();

            // The sender thread starts only here, so anything queued before the first
            // getOrCreateSnitch call waits in the queue.
            thread = new Thread(this::sendRunnable);
            thread.start();
        }
        return snitch;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public String bytesToHexString(byte[] bs) {
        // A null array passes a length of 0 and comes back as null.
        return bytesToHexString(bs, 0, bs == null ? 0 : bs.length);
    }

    /**
     * The range is [from, to), with to excluded. Each byte becomes two lowercase hex digits, and
     * negative bytes come out unsigned, e.g. {0x0a, -1} gives "0aff".
     */
    public String bytesToHexString(byte[] bs, int from, int to) {
        if (bs == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for ( int x = from ; x < to ; x++ ) {
            s.append( String.format("%02x", bs[x]));
        }
        return s.toString();
    }

    /**
     * Hex-encodes the raw event bytes into a SnitchWrapper, asks the mapper for a binary message
     * with a fresh id and this location, and queues the encoded buffer. A null message or a null
     * buffer is dropped without any log.
     */
    protected void send(byte[] bytes) {
        SnitchWrapper snitchWrapper = new SnitchWrapper();
        snitchWrapper.setEncoded(bytesToHexString(bytes));

        BinaryMessage binaryMessage = mapper.createBinaryMessageOfDto(mapper.getNextId(),locationInfo,snitchWrapper);

        ByteBuffer encodedMessage = null;
        if ( binaryMessage != null) {
            encodedMessage = binaryMessage.getEncodedMessage();
        }

        if ( encodedMessage != null) {
            addToQueue(encodedMessage);
        }
    }

    private void addToQueue(ByteBuffer encodedMessage) {
        // offer never blocks. On a full deque the oldest entry is removed and the offer is
        // retried, looping in case another producer takes the freed slot first.
        boolean added = queue.offer(encodedMessage);
        while ( !added ) {
                queue.removeFirst();
                logger.info("Snitch queue full removing first message!");
                added = queue.offer(encodedMessage);
        }
    }

    private final Object lock = new Object();
    /**
     * A message that fails to send stays in encodedMessage and is retried before anything new is
     * polled, so order is kept and no message is lost on a failed send.
     */
    private void sendRunnable() {
        boolean sended;
        ByteBuffer encodedMessage = null;
        while(running) {
            try {
                if(encodedMessage == null){
                    // The 5-second poll timeout lets the loop recheck running while the queue
                    // stays empty.
                    encodedMessage = queue.poll(5, TimeUnit.SECONDS);
                }
                if(encodedMessage != null) {
                    sended = sender.sendBinary(encodedMessage);
                    if (sended) {
                        encodedMessage = null;
                    } else {
                        synchronized (lock) {
                            // Waits up to 2 seconds before retrying the same message. A notifyAll
                            // from setConnected(true) on the same lock ends the wait early.
                            lock.wait(2000); // Will wake up if something reconnects.
                        }
                    }
                }
            } catch (InterruptedException e) {
                logger.info("Snitch thread interrupted. Closing down", e);
                running = false;
                // Restores the interrupt flag after clearing running, so the loop ends at its next
                // check.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // The stack trace is not logged. The message is kept and tried again on the next
                // pass.
                logger.error("Exception when sendBinary.");
            }
        }
    }

    /**
     * Builds the identity from the store's trust store, key store and password, plus the realm,
     * account, location and application. Any failure is logged and null is returned.
     */
    protected SSLIdentity createIdentity() {
        SSLIdentity identity = null;
        try {
            identity = new LinkClientSSLIdentity(certificateStore.getTrustStore(),
                    certificateStore.getKeyStore(),
                    certificateStore.getPw(),
                    realmId,
                    accountId,
                    locationInfo.getLocationId(),
                    application);
        } catch (Exception e) {
            logger.error("Failed to init snitch", e);
        }
        return identity;
    }

    public Snitch getSnitch() {
        return snitch;
    }

    /**
     * Only a reconnect has an effect: it wakes a sender thread waiting after a failed send so that
     * it retries at once. Passing false does nothing.
     */
    public void setConnected(boolean connected) {
        if ( connected ) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public void shutdown() {
        // Does not interrupt the thread. The thread exits after its current poll (up to 5 s) or
        // wait (up to 2 s).
        this.running = false;
    }

    public Level getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(Level loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

}
