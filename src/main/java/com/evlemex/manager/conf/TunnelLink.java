/*
 * Hooks an edge tunnel manager and a set of message consumers onto each new peered client: tunnel
 * enabling, location configuration, reboot info and inventory. The waiting-egress repository and
 * tunnel manager are built only once and kept when the peered client is rebuilt. Each new client
 * gets a fresh binary handler, and the manager's send path is rebound to it. shutdownPeeredClient
 * keeps the manager but gives it a send stub that always fails. A full shutdown drops the
 * repository and manager, so the next init builds new ones. The class also reports inventory as
 * one item for the link plus one per waiting egress, and can delete all waiting egresses.
 */
package com.evlemex.manager.conf;

import com.evlemex.edge.wrap.BinaryMessageType;
import com.evlemex.handling.BinaryCallbackInterface;
import com.evlemex.handling.MessageHandler;
import com.evlemex.handling.SendToLink;
import com.evlemex.handling.jsonser.InventoryItem;
import com.evlemex.handling.jsonser.InventoryList;
import com.evlemex.location.LocationInfo;
import com.evlemex.manager.services.InventoryService;
import com.evlemex.manager.services.TunnelEnablerService;
import com.evlemex.services.RebootInfoService;
import com.evlemex.tunnel.edge.EdgeTunnelExposed;
import com.evlemex.tunnel.edge.TunnelManager;
import com.evlemex.tunnel.edge.WaitingEgressInfo;
import com.evlemex.tunnel.edge.WaitingEgressRepository;
import com.evlemex.util.BooleanConverter;
import com.evlemex.util.TrustResource;

import io.netty.channel.nio.NioEventLoopGroup;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import se.renvanix.fiona.poller.Poller;
import se.renvanix.fiona.poller.util.CyclicPolled;

public class TunnelLink extends LinkHolder {

    protected WaitingEgressRepository waitingEgressRepository;
    protected EdgeTunnelExposed tunnelManager;
    /**
     * Used as the class string of the link's own inventory item and passed to RebootInfoService;
     * set it before initPeeredClient runs, since the reboot service receives the value at that
     * point.
     */
    private String variant = "TunnelLinkClient";

    public TunnelLink(String virtDid, Path configPathForLink, String copUrl, String linkserverUrl, Poller poller, boolean trustAll, String copIp) {
        super(virtDid, configPathForLink, copUrl, linkserverUrl, poller, trustAll, copIp);
    }

    public TunnelLink(String virtDid, Path configPathForLink, TrustResource trustHelper, String copUrl, String linkServerUrl, Poller poller, NioEventLoopGroup commonEventGroup, String copIp) {
        super(virtDid, configPathForLink, trustHelper, copUrl, linkServerUrl, poller, commonEventGroup, copIp);
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    @Override
    protected void initPeeredClient() {
        super.initPeeredClient();

        // Every consumer below is registered on the message handler of the client that
        // super.initPeeredClient just created.
        MessageHandler messageHandler = peeredClient.getMessageHandler();
        LocationInfo locationInfo = messageHandler.getLocationInfo();
        // Must run before TunnelEnablerService is built, because that service needs the manager
        // this call returns.
        EdgeTunnelExposed edgeTunnelManager = initEdgeTunnelManager(messageHandler, locationInfo);
        messageHandler.addMessageConsumer(new TunnelEnablerService(locationInfo, edgeTunnelManager));

        messageHandler.addMessageConsumer(locationConfigurationService);

        messageHandler.addMessageConsumer(new RebootInfoService(locationInfo,
                configPath,
                variant));

        messageHandler.addMessageConsumer(new InventoryService(this));

    }

    @NotNull
    private EdgeTunnelExposed initEdgeTunnelManager(MessageHandler messageHandler, LocationInfo locationInfo) {
        // Created lazily and kept across client re-inits; its storage sits under the link's config
        // path in a "tunnel" subfolder.
        if (waitingEgressRepository == null) {
            waitingEgressRepository = new WaitingEgressRepository(locationInfo.getLocationId(), configPath.resolve("tunnel"));
        }
        // The cyclic poll starts only when the manager is first created, so rebuilding the peered
        // client does not start a second poll of the same manager.
        if (tunnelManager == null) {
            tunnelManager = new EdgeTunnelExposed(locationInfo.getLocationId(), waitingEgressRepository,
                    commonEventGroup, poller.getAsExecutor());

            //Start a cyclic task that polls the tunnel manager's state
            tunnelCyclicRefresh = new CyclicPolled(poller, tunnelManager::pollWork, 61000);
            tunnelCyclicRefresh.startWithDelay(60000);
        }

        //Register the handler for tunnel binary messages
        SendToLink sendToLink = messageHandler.addHandler(BinaryMessageType.TUNNEL_ENDPOINT.getByte(), new BinaryCallbackInterface() {
            @Override
            public boolean receive(String id, ByteBuffer byteBuffer) {
                return tunnelManager.receive(id, byteBuffer);
            }

            @Override
            public void setConnectionStatus(String id, boolean connected) {
                // Guarded because shutdown() clears the field while this handler may still receive
                // status changes.
                if (tunnelManager != null) {
                    tunnelManager.setConnectionStatus(id, connected);
                }
            }
        });

        //Setting the send binary message direct from tunnelManager
        tunnelManager.setSendToLink(
                (s, byteBuffer) -> sendToLink.send(byteBuffer)
        );
        return tunnelManager;
    }

    public TunnelManager getTunnelManager() {
        return tunnelManager;
    }

    @Override
    protected void shutdownPeeredClient() {
        // Nothing happens if there is no client. Otherwise the manager outlives the client and
        // gets a stub sender, so later sends log at debug level and return false instead of
        // reaching the closed client.
        if (peeredClient != null) {
            peeredClient.shutdown();
            peeredClient = null;
            if (tunnelManager != null) {
                tunnelManager.setSendToLink((s, buffer) -> {
                    logger.debug("Tunnel manager trying to send on closed link!");
                    return false;
                });
            }
        }
    }

    @Override
    public void shutdown() {
        // Clearing both fields after the superclass shutdown makes any later initPeeredClient
        // create a new repository and manager.
        super.shutdown();
        //We don't keep the tunnel manager open..
        waitingEgressRepository = null;
        tunnelManager = null;
    }


    /**
     * Handler to delete all tunnels in the linkholder
     */
    public void deleteTunnels() {
        logger.info("Delete tunnels which belongs to {}", virtDid);
        // Does nothing when there is no manager or it has no definitions.
        if (tunnelManager != null && tunnelManager.getWaitingEgressDefinitions() != null) {
            // The nids are collected into a set before any removal. Removal then works over a
            // separate collection, and each nid is removed once even if several definitions share
            // it.
            Set<String> tunnelIdsToBeRemove =
                    tunnelManager.getWaitingEgressDefinitions()
                            .stream()
                            .map(s -> s.getEgressId().getNid())
                            .collect(Collectors.toSet());
            tunnelIdsToBeRemove.forEach(this::deleteTunnel);
        }
    }

    /**
     * Handle removing tunnel from manager and print log
     *
     * @param nid tunnel id
     */
    private void deleteTunnel(String nid) {
        // The result only feeds the log line, where BooleanConverter turns it into wording about
        // success.
        boolean removed = tunnelManager.removeWaitingEgress(nid);
        logger.info("Tunnel {} removed {}",
                nid,
                BooleanConverter.booleanToSuccessfullyNess(removed));
    }

    /**
     * Returns 0 when there is no manager, for example after shutdown() or before the first peered
     * client init.
     */
    public int getNumberOfWaitingEgresses() {
        if (tunnelManager != null) {
            return tunnelManager.getWaitingEgressDefinitions().size();
        }
        return 0;
    }

    /**
     * The link's own item always comes first. Waiting-egress items follow only while a manager
     * exists, so after shutdown the list holds just the link item.
     */
    public InventoryList getInventory() {
        InventoryList inventoryList = new InventoryList();
        inventoryList.setLocationId(getLocationId());
        inventoryList.setLocationControllerDid(getDid());
        inventoryList.setChassisPresent(1);
        inventoryList.setChassisPresent(0);
        // Epoch milliseconds, taken when the list is built.
        inventoryList.setTime(System.currentTimeMillis());

        InventoryItem item = getTunnelLinkItem();
        inventoryList.add(item);

        if (tunnelManager != null) {
            fillInTunnelInventory(inventoryList);
        }
        return inventoryList;

    }

    private void fillInTunnelInventory(InventoryList inventoryList) {
        if (tunnelManager != null) {
            for (WaitingEgressInfo waitingEgressInfo : tunnelManager.listWaitingEgressInfos()) {
                InventoryItem inventoryItem = toInventoryItem(waitingEgressInfo);
                if (inventoryItem != null) {
                    inventoryList.add(inventoryItem);
                }
            }
        }
    }

    /**
     * Returns null for a null entry; fillInTunnelInventory skips nulls.
     */
    private InventoryItem toInventoryItem(WaitingEgressInfo waitingEgressInfo) {
        if (waitingEgressInfo == null) {
            return null;
        }
        InventoryItem item = new InventoryItem();
        item.setClassString("WaitingEgress");
        // The egress nid serves as the item's did, and its location comes from the egress id, not
        // from this link.
        item.setDid(waitingEgressInfo.getWaitingEgressId().getNid());
        item.setProductType(waitingEgressInfo.getProductType());
        item.setVersion("unknown");
        item.setLocationId(waitingEgressInfo.getWaitingEgressId().getLocationId());
        item.setTime(System.currentTimeMillis());
        // An egress that is not available is reported as a shadow item.
        item.setShadow(!waitingEgressInfo.isAvailable());

        item.setFirstSeenAtLocation(waitingEgressInfo.getTimeCreated());
        item.setLastSeenAtLocation(waitingEgressInfo.getTimeLastSeen());
        // No separate good-data time exists for an egress, so the last-seen time fills both
        // fields.
        item.setLastGoodDataAtLocation(waitingEgressInfo.getTimeLastSeen());

        return item;
    }

    private InventoryItem getTunnelLinkItem() {
        InventoryItem item = new InventoryItem();
        // The class string comes from the variant, which is "TunnelLinkClient" unless setVariant
        // changed it.
        item.setClassString(getVariant());
        item.setDid(getDid());
        item.setProductType("0090DA0301020422");
        item.setVersion("unknown");
        item.setLocationId(getLocationId());
        item.setTime(System.currentTimeMillis());
        item.setShadow(false);
        LinkConf currentConf = locationConfigurationService.getCurrentConf();
        // First-seen is set only when a current configuration with a creation time exists;
        // otherwise the item keeps its default value.
        if (currentConf != null && currentConf.getCreatedTime() != null) {
            item.setFirstSeenAtLocation(currentConf.getCreatedTime());
        }
        // The link reports itself as seen and as having good data at the moment the inventory is
        // built.
        item.setLastSeenAtLocation(System.currentTimeMillis());
        item.setLastGoodDataAtLocation(System.currentTimeMillis());
        return item;
    }
}
