/*
 * Exercises TunnelLink and MultiTunnelLinkManager against a TestSupport cloud: peering and its
 * reuse after a restart, the messages a connected link answers, reconnects driven by cyclicTask,
 * DTO dispatch in MessageHandler, link removal through the CLI and log events sent by a
 * SnitchService. Each TunnelLink gets its own folder home/did. The link.p12 keystore written there
 * at peering is what a second TunnelLink for the same did reuses. Most checks read the cloud's log
 * through await and count on lines such as "link: open for did ...".
 */
package com.evlemex.manager;

import com.evlemex.TestSupport;
import com.evlemex.cli.CliCommandHandle;
import com.evlemex.cli.CliTunnelLink;
import com.evlemex.edge.wrap.BinaryMessageType;
import com.evlemex.handling.MessageHandler;
import com.evlemex.handling.jsonser.VerifyRequest;
import com.evlemex.location.LocationInfo;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.manager.services.SnitchService;
import com.evlemex.monitor.snitch.SnitchManager;
import com.evlemex.services.AbstractService;
import com.evlemex.util.DefaultTrustResourceFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import se.renvanix.fiona.poller.Poller;

import static com.evlemex.TestSupport.cli;
import static com.evlemex.TestSupport.freePort;
import static com.evlemex.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LinkTest {
    @TempDir
    Path home;

    private TunnelLink link(TestSupport cloud, String did) throws Exception {
        return link(cloud.copUrl(), cloud.linkServerUrl(), did);
    }

    private TunnelLink link(String copUrl, String linkServerUrl, String did) throws Exception {
        // Every link gets its own one-thread NioEventLoopGroup and the folder home/did, created if
        // missing.
        TunnelLink link = new TunnelLink(did, Files.createDirectories(home.resolve(did)), DefaultTrustResourceFactory.getCopTrust(),
                copUrl, linkServerUrl, Poller.getInstance(), new io.netty.channel.nio.NioEventLoopGroup(1), "203.0.113.20");
        link.init();
        return link;
    }

    @Test
    void aNewLinkPeersAndARestartReusesThePeering() throws Exception {
        try (TestSupport cloud = new TestSupport()) {
            TunnelLink link = link(cloud, "VIRT-peer");
            // A fresh folder holds no keystore, so the link starts unpeered; connect both peers it
            // and opens the connection.
            assertFalse(link.isPeered());
            link.connect();
            assertTrue(link.isPeered() && link.isConnected());
            assertTrue(Files.exists(home.resolve("VIRT-peer/link.p12")));
            assertEquals("acc-1", link.getAccountId());
            cloud.await("cop: signing did VIRT-peer");
            link.shutdown();

            // A second TunnelLink on the same folder is peered before connect and keeps the
            // location id, so it reads the saved peering.
            TunnelLink again = link(cloud, "VIRT-peer");
            assertTrue(again.isPeered());
            assertEquals(link.getLocationId(), again.getLocationId());
            again.connect();
            // waitFor polls, because the second open reaches the cloud's log only after connect
            // returns.
            waitFor(() -> cloud.count("link: open for did VIRT-peer") == 2, "second open");
            // A single cop signing across both links shows that the restart reused the stored
            // certificate instead of peering again.
            assertEquals(1, cloud.count("cop: signing"));
            again.shutdown();
        }
    }

    @Test
    void cloudRequestsAreAnsweredAndTheLinkConfIsKept() throws Exception {
        try (TestSupport cloud = new TestSupport()) {
            TunnelLink link = link(cloud, "VIRT-requests");
            link.connect();
            String location = "\"locationId\":\"" + link.getLocationId() + "\"";
            // location is the JSON field as it appears in the cloud's log, which ties each awaited
            // message to this link's location.
            cloud.await("link: VerifyResponse", location, "VIRT-requests");
            cloud.await("link: RebootInfo", location, "\"variant\":\"TunnelLinkClient\"");
            // The LinkConf comes before the inventory request, so it is kept by now.
            String inventory = cloud.await("link: InventoryList", "\"classString\":\"TunnelLinkClient\"", "\"did\":\"VIRT-requests\"");
            assertEquals(500, link.getDelayThreshold());
            assertTrue(inventory.contains("\"firstSeenAtLocation\":1"));
            // The rename on the cloud side shows in getLocationName only after refresh.
            cloud.standIn.renameLocation("VIRT-requests", "Renamed");
            link.refresh();
            assertEquals("Renamed", link.getLocationName());
            link.shutdown();
        }
    }

    @Test
    void restartAndADroppedLinkReconnectAndTheLinkIsMeasured() throws Exception {
        Path state = home.resolve("state.json");
        // Port 0 picks free ports; they and the state file are read back below to bring the same
        // cloud up again.
        TestSupport cloud = new TestSupport(0, 0, state);
        TunnelLink link = link(cloud, "VIRT-drop");
        link.connect();
        // One cyclicTask lets the link measure itself, and waitFor then needs both a positive
        // delay and a positive connection length.
        link.cyclicTask();
        waitFor(() -> link.getCurrentDelay() > 0 && link.getConnectionLength() > 0, "delay and age");

        // With the restart flag set, the next cyclicTask drops and reopens the connection, which
        // gives a second open at the cloud.
        link.setRestartConnection(true);
        link.cyclicTask();
        waitFor(() -> cloud.count("link: open for did VIRT-drop") == 2, "a restarted link");

        int copPort = cloud.standIn.getCopPort();
        int linkPort = cloud.standIn.getLinkPort();
        cloud.close();
        waitFor(() -> !link.isConnected(), "the dropped link");
        // Once the link is down, its connection length reads 0.
        assertEquals(0, link.getConnectionLength());
        try (TestSupport restarted = new TestSupport(copPort, linkPort, state)) {
            link.cyclicTask();
            // The assert runs right after cyclicTask returns, so that call reconnects before it
            // returns.
            assertTrue(link.isConnected());
            restarted.await("link: open for did VIRT-drop");
        }
        link.shutdown();
    }

    @Test
    void copUnreachableIsRetriedByTheCyclicTask() throws Exception {
        int copPort = freePort();
        // Both URLs point at free ports where nothing listens, so connect cannot peer, and
        // getDelayThreshold then throws IllegalStateException.
        TunnelLink link = link("http://localhost:" + copPort + "/cop/auth", "ws://localhost:" + freePort() + "/link", "VIRT-later");
        link.connect();
        assertFalse(link.isPeered());
        assertThrows(IllegalStateException.class, link::getDelayThreshold);
        // The cloud binds the cop port the first link tried; a new TunnelLink on the same did and
        // folder then peers and connects within one cyclicTask.
        try (TestSupport cloud = new TestSupport(copPort, 0, null)) {
            TunnelLink later = link(cloud, "VIRT-later");
            later.cyclicTask();
            assertTrue(later.isPeered() && later.isConnected());
            later.shutdown();
        }
    }

    @Test
    void anUnknownDtoIsDroppedAndAKnownOneHandled() {
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.setLocationId("loc-x");
        // The handler is fed buffers directly, and the second argument accepts every buffer.
        MessageHandler handler = new MessageHandler(locationInfo, buffer -> true);
        List<Object> received = new ArrayList<>();
        handler.addMessageConsumer(new AbstractService() {
            {
                // Only VerifyRequest is registered, so received records just the DTOs that the
                // handler routes to that type.
                messageSwitch.add(VerifyRequest.class, received::add);
            }

            @Override
            public void setConnected(boolean connected) {
            }
        });
        // An unknown type and a body that is not JSON are both dropped without throwing, so only
        // the VerifyRequest below reaches received, giving size 1.
        handler.receive(dto("{\"id\":\"1\",\"type\":\"Unknown\",\"payload\":{}}"));
        handler.receive(dto("not json"));
        handler.receive(dto("{\"id\":\"2\",\"type\":\"VerifyRequest\",\"payload\":{}}"));
        assertEquals(1, received.size());
    }

    private static ByteBuffer dto(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Frames a DTO as one type byte followed by the UTF-8 JSON, so "not json" becomes 9 bytes,
        // and flip sets the buffer up for reading from position 0.
        return ByteBuffer.allocate(bytes.length + 1).put(BinaryMessageType.DTO.getByte()).put(bytes).flip();
    }

    @Test
    void multiManagerLoadsCreatesAndRemovesLinksInTrustAll() throws Exception {
        try (TestSupport cloud = new TestSupport()) {
            // The true argument selects the trust-all construction this test is named for, and the
            // manager keeps its links directly under home.
            MultiTunnelLinkManager manager = new MultiTunnelLinkManager(home, cloud.copUrl(), cloud.linkServerUrl(), Poller.getInstance(), true, null);
            manager.setCommonEventGroup(new io.netty.channel.nio.NioEventLoopGroup(1));
            LinkHolder created = manager.createNewLinkAndStart();
            assertTrue(created.isPeered() && created.isConnected());
            created.shutdown();

            MultiTunnelLinkManager reloaded = new MultiTunnelLinkManager(home, cloud.copUrl(), cloud.linkServerUrl(), Poller.getInstance(), true, null);
            reloaded.setCommonEventGroup(new io.netty.channel.nio.NioEventLoopGroup(1));
            // A second manager on the same home with init(true) finds the one link folder and
            // connects it.
            reloaded.init(true);
            assertEquals(1, reloaded.getAllLinks().size());
            assertTrue(reloaded.getAllLinks().get(0).isConnected());

            CliCommandHandle handle = new CliCommandHandle();
            new CliTunnelLink(reloaded, handle);
            assertTrue(cli(handle, "link list").contains(created.getDid()));
            // cli sends the command and then each further string as the answer to the next prompt:
            // "n" cancels the removal of link 1 and "y" confirms it, which also deletes the link's
            // folder.
            assertTrue(cli(handle, "link remove", "1", "n").contains("Cancel the remove."));
            assertTrue(cli(handle, "link remove", "1", "y").contains("removed successfully"));
            assertTrue(reloaded.getAllLinks().isEmpty());
            assertFalse(Files.exists(home.resolve(created.getDid())));
        }
    }

    @Test
    void snitchSendsLogEventsOverTheLink() throws Exception {
        try (TestSupport cloud = new TestSupport()) {
            TunnelLink link = link(cloud, "VIRT-snitch");
            link.connect();
            // The snitch takes the link's keystore, variant and account, and "cop" shows up as the
            // realm in the event the cloud logs.
            SnitchManager snitchManager = new SnitchManager(link.getCertificateStore(), link.getVariant(), "cop", link.getAccountId());
            // Registered through the peered path; the link is already peered here.
            link.addMessageConsumerWhenPeered(new SnitchService(snitchManager));
            snitchManager.getOrCreateSnitch();
            LoggerFactory.getLogger(LinkTest.class).warn("Snitch test line");
            // The await checks the warning's text, the did as cn and the realm, so the event was
            // built from this link's identity.
            cloud.await("link: snitch", "Snitch test line", "\"cn\":\"VIRT-snitch\"", "\"realm\":\"cop\"");
            snitchManager.shutdown();
            link.shutdown();
        }
    }
}
