/*
 * Runs one link through its life. init loads a peering saved in configPath; connect peers with cop
 * when none exists and then opens a PeeredClient; cyclicTask, run each minute, restarts, reopens
 * or pings that client. The certificate store holds the peering and the LocationInfo that the
 * getters read, and refresh updates that info from cop. Services registered through
 * addMessageConsumerWhenPeered are handed to each client that opens.
 */
package com.evlemex.manager.conf;

import com.evlemex.location.LocationInfo;
import com.evlemex.services.AbstractService;
import com.evlemex.util.CertificatePeeringHandling;
import com.evlemex.util.CertificateStore;
import com.evlemex.util.TrustResource;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.renvanix.fiona.poller.Poller;
import se.renvanix.fiona.poller.util.CyclicPolled;

/**
 * One link: its peering with cop, kept in its folder, and its WebSocket link to the link server.
 * The copIp is kept for reference and never dialled.
 */
public class LinkHolder {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected String virtDid;
    protected Path configPath;
    protected String copUrl;
    protected String linkServerUrl;
    protected Poller poller;
    protected boolean trustAll;
    protected TrustResource trustHelper;
    protected NioEventLoopGroup commonEventGroup;
    protected String copIp;
    /**
     * Null when no client exists; initPeeredClient sets it and shutdownPeeredClient clears it.
     */
    protected PeeredClient peeredClient;
    protected LocationConfigurationService locationConfigurationService;
    protected CyclicPolled tunnelCyclicRefresh;

    /**
     * Null until a peering is loaded or made; volatile, so the unsynchronized getters see a store
     * set inside connect.
     */
    private volatile CertificateStore certificateStore;
    /**
     * Copy-on-write, so forEach in initPeeredClient can run while another thread adds a service.
     */
    private final List<AbstractService> consumersWhenPeered = new CopyOnWriteArrayList<>();
    /**
     * Set by setRestartConnection and cleared by the next cyclicTask.
     */
    private final AtomicBoolean restartConnection = new AtomicBoolean();

    public LinkHolder(String virtDid, Path configPath, String copUrl, String linkServerUrl, Poller poller, boolean trustAll, String copIp) {
        this.virtDid = virtDid;
        this.configPath = configPath;
        this.copUrl = copUrl;
        this.linkServerUrl = linkServerUrl;
        this.poller = poller;
        this.trustAll = trustAll;
        this.copIp = copIp;
        // The link configuration is read from the folder here, before any client exists.
        locationConfigurationService = new LocationConfigurationService(configPath);
    }

    public LinkHolder(String virtDid, Path configPath, TrustResource trustHelper, String copUrl, String linkServerUrl, Poller poller, NioEventLoopGroup commonEventGroup, String copIp) {
        this(virtDid, configPath, copUrl, linkServerUrl, poller, false, copIp);
        this.trustHelper = trustHelper;
        this.commonEventGroup = commonEventGroup;
    }

    public void setCommonEventGroup(NioEventLoopGroup commonEventGroup) {
        this.commonEventGroup = commonEventGroup;
    }

    /**
     * Loads an earlier peering from the link's folder.
     */
    public void init() {
        try {
            // The key store password is the virtDid's characters; a failure leaves the store null,
            // so the next connect peers afresh.
            certificateStore = CertificateStore.load(configPath, virtDid.toCharArray(), trust());
        } catch (Exception e) {
            logger.error("Failed to load the peering of {}", virtDid, e);
        }
    }

    /**
     * Peers with cop when not yet peered, then opens the link. A failure is logged; the cyclic
     * task tries again.
     */
    public synchronized void connect() {
        try {
            // connect peers only while no store exists, so an existing peering is kept.
            if (certificateStore == null) {
                logger.info("Peering {} with {}", virtDid, copUrl);
                // The cop TLS context gets a null key store and password, as no certificate exists
                // before peering.
                certificateStore = new CertificatePeeringHandling(copUrl, TrustResource.createSslContext(trust(), null, null))
                        .peer(virtDid, configPath, virtDid.toCharArray(), trust());
                logger.info("Peered {} as location {}", virtDid, getLocationId());
            }
            if (peeredClient == null) {
                initPeeredClient();
                // Waits up to 10 seconds; a client that fails to open is shut down and dropped, so
                // the next cyclicTask tries again.
                if (!peeredClient.connectBlocking(10, TimeUnit.SECONDS)) {
                    logger.warn("Failed to connect {} to {}", virtDid, linkServerUrl);
                    shutdownPeeredClient();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the next cyclicTask retries
            // from the state left here.
            logger.error("Failed to connect {}: {}", virtDid, e.toString());
        }
    }

    private TrustResource trust() {
        // With trustAll, the TrustResource handed on is null, whatever trustHelper holds.
        return trustAll ? null : trustHelper;
    }

    protected void initPeeredClient() {
        try {
            // Needs certificateStore set, as connect ensures; its key store and password become
            // the client's key material.
            peeredClient = new PeeredClient(URI.create(linkServerUrl), virtDid, certificateStore.getLocationInfo(),
                    TrustResource.createSslContext(trust(), certificateStore.getKeyStore(), certificateStore.getPw()));
        } catch (Exception e) {
            // Wrapped unchecked, so connect's general catch logs it and peeredClient stays null.
            throw new IllegalStateException("Failed to set up the link to " + linkServerUrl, e);
        }
        // Replays each registered service onto the new client's handler, so services added before
        // or between links are not lost.
        consumersWhenPeered.forEach(peeredClient.getMessageHandler()::addMessageConsumer);
    }

    protected void shutdownPeeredClient() {
        if (peeredClient != null) {
            peeredClient.shutdown();
            peeredClient = null;
        }
    }

    /**
     * Each minute: restarts the link when asked to, reopens a dropped link or retries peering, and
     * pings for the delay.
     */
    public synchronized void cyclicTask() {
        // getAndSet clears the request as it reads it, so one request causes one restart.
        if (restartConnection.getAndSet(false)) {
            logger.info("Restarting the link of {}", virtDid);
            shutdownPeeredClient();
        }
        // A client whose link has dropped is discarded, so that connect builds a fresh one below.
        if (peeredClient != null && !peeredClient.isOpen()) {
            logger.info("The link of {} is down, reconnecting", virtDid);
            shutdownPeeredClient();
        }
        if (peeredClient == null) {
            // connect may also peer first, so a failed peering is retried here each minute.
            connect();
        } else {
            // An open link is pinged, which is what feeds getCurrentDelay.
            peeredClient.ping();
        }
    }

    /**
     * Re-reads the location info from cop.
     */
    public void refresh() {
        // Read once into a local, so the volatile field cannot change between the null check and
        // its use.
        CertificateStore store = certificateStore;
        if (store == null) {
            return;
        }
        try {
            LocationInfo fresh = new CertificatePeeringHandling(copUrl, TrustResource.createSslContext(trust(), null, null)).requestLocationInfo(virtDid);
            // Only the name and account number are taken from cop; the stored location id and did
            // stay.
            store.getLocationInfo().setLocationName(fresh.getLocationName());
            store.getLocationInfo().setAccountNo(fresh.getAccountNo());
            store.saveLocation(configPath);
        } catch (Exception e) {
            logger.warn("Failed to refresh the location of {}: {}", virtDid, e.toString());
        }
    }

    public synchronized void shutdown() {
        if (tunnelCyclicRefresh != null) {
            tunnelCyclicRefresh.stop();
            tunnelCyclicRefresh = null;
        }
        shutdownPeeredClient();
    }

    public void addMessageConsumerWhenPeered(AbstractService service) {
        // Kept in the list first, so it is replayed onto later clients, and also added to the
        // current client if one exists.
        consumersWhenPeered.add(service);
        PeeredClient client = peeredClient;
        if (client != null) {
            client.getMessageHandler().addMessageConsumer(service);
        }
    }

    /**
     * The next cyclic task closes and reopens the link.
     */
    public void setRestartConnection(boolean restartConnection) {
        this.restartConnection.set(restartConnection);
    }

    public boolean isPeered() {
        return certificateStore != null;
    }

    public boolean isConnected() {
        PeeredClient client = peeredClient;
        return client != null && client.isOpen();
    }

    public CertificateStore getCertificateStore() {
        return certificateStore;
    }

    public LocationInfo getLocationInfo() {
        CertificateStore store = certificateStore;
        return store == null ? null : store.getLocationInfo();
    }

    public String getLocationId() {
        LocationInfo info = getLocationInfo();
        return info == null ? null : info.getLocationId();
    }

    public String getLocationName() {
        LocationInfo info = getLocationInfo();
        return info == null ? null : info.getLocationName();
    }

    public String getDid() {
        return virtDid;
    }

    public String getAccountNumber() {
        LocationInfo info = getLocationInfo();
        return info == null ? null : info.getAccountNo();
    }

    public String getAccountId() {
        return getAccountNumber();
    }

    public long getConnectionLength() {
        PeeredClient client = peeredClient;
        // 0 while no client exists, as is getCurrentDelay below.
        return client == null ? 0 : client.getConnectionLength();
    }

    public long getCurrentDelay() {
        PeeredClient client = peeredClient;
        return client == null ? 0 : client.getDelay();
    }

    /**
     * From the current LinkConf; throws when the cloud sent none.
     */
    public long getDelayThreshold() {
        LinkConf conf = locationConfigurationService.getCurrentConf();
        // Throws rather than returning a default when no LinkConf was read from the folder or
        // received.
        if (conf == null) {
            throw new IllegalStateException("No link configuration received");
        }
        return conf.getDelayThreshold();
    }
}
