/*
 * Drives tunnels end to end through a SingleManager or a MultiTunnelLinkManager linked to a
 * TestSupport cloud. CLI commands create egresses, and user sockets connect to the ingress port
 * the cloud logs, which relays to a local TCP echo server or a UDP socket. Before each test a
 * fresh cloud and a loopback echo server start. Each accepted socket gets its own thread that
 * copies input back to output, and the accept loop ends when closing the server makes accept
 * throw. The tunnel key is parsed from the "TunnelId tun-..." text of a create answer, and the
 * byte counts, inventory and refused-open path are checked against the CLI output and the cloud's
 * messages.
 */
package com.evlemex.tunnel;

import com.evlemex.TestSupport;
import com.evlemex.cli.CliCommandHandle;
import com.evlemex.cli.CliMultiTunnel;
import com.evlemex.cli.CliSingleTunnel;
import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.SingleManager;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.util.DefaultTrustResourceFactory;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.renvanix.fiona.poller.Poller;

import static com.evlemex.TestSupport.cli;
import static com.evlemex.TestSupport.freePort;
import static com.evlemex.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TunnelTest {
    /**
     * Captures the key after "TunnelId ", up to the first whitespace.
     */
    private static final Pattern KEY = Pattern.compile("TunnelId (tun-\\S+)");

    @TempDir
    Path home;
    TestSupport cloud;
    ServerSocket echo;
    /**
     * JUnit builds a new test instance for each test method by default, so each test registers its
     * CLI commands on a fresh handle.
     */
    CliCommandHandle handle = new CliCommandHandle();

    @BeforeEach
    void start() throws Exception {
        cloud = new TestSupport();
        // Port 0 gives a free port, with a backlog of 10, on the loopback address only.
        echo = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!echo.isClosed()) {
                try {
                    Socket socket = echo.accept();
                    new Thread(() -> {
                        try (socket) {
                            // transferTo echoes until the client shuts its output, and
                            // try-with-resources then closes the socket.
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException e) {
                            // closed
                        }
                    }).start();
                } catch (IOException e) {
                    // accept throws once stop closes the server socket, which ends the accept
                    // thread.
                    return;
                }
            }
        }).start();
    }

    @AfterEach
    void stop() throws Exception {
        echo.close();
        cloud.close();
    }

    private SingleManager singleManager() {
        SingleManager manager = new SingleManager(home, DefaultTrustResourceFactory.getCopTrust(), cloud.copUrl(), cloud.linkServerUrl(), Poller.getInstance(), null);
        manager.setCommonEventGroup(new NioEventLoopGroup(1));
        // init(true) loads a link stored under home, and a new link is created and connected only
        // when none exists, so a second call in the same test reuses the stored link and its
        // egresses.
        manager.init(true);
        if (manager.getLinkHolder() == null) {
            manager.createNewLink().connect();
        }
        new CliSingleTunnel(manager, handle);
        return manager;
    }

    private static String key(String created) {
        Matcher matcher = KEY.matcher(created);
        // The create answer is the assert message, so a missing key shows what the CLI printed.
        assertTrue(matcher.find(), created);
        return matcher.group(1);
    }

    private int ingressPort(String key) {
        String line = cloud.await("ingress " + key + " on port");
        // Takes the text after the last space: "ingress tun-1 on port 40123" gives 40123.
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @Test
    void aTcpTunnelCarriesBytesBothWaysAndCountsThem() throws Exception {
        SingleManager manager = singleManager();
        // The quoted "My site" becomes one argument, the name checked in listTunnels below.
        String key = key(cli(handle, "singleTunnel createHTTPTunnel localhost " + echo.getLocalPort() + " web \"My site\""));
        try (Socket user = new Socket("localhost", ingressPort(key))) {
            user.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            // readNBytes(4) blocks until all four bytes have come back through ingress, tunnel and
            // echo server.
            assertArrayEquals("ping".getBytes(StandardCharsets.UTF_8), user.getInputStream().readNBytes(4));
            assertTrue(cli(handle, "singleTunnel listActives").contains(manager.getLinkHolder().getLocationId() + ":" + key));
        }
        // Closing the user socket ends the tunnel, and the active list must be empty before the
        // statistics are read.
        waitFor(() -> manager.getTunnelManager().listActivesWithRemoteIngress().isEmpty(), "the closed tunnel");
        // Four bytes each way: "ping" to the egress and its echo back to the ingress.
        assertEquals("UserId : user-1\nLocationId cloud: Bytes to egress: 4. Bytes to ingress: 4\n\n", cli(handle, "singleTunnel printStatistics"));
        assertTrue(cli(handle, "singleTunnel listTunnels").matches("(?s).*My site +\\| localhost \\| \\d+ +\\| TUNNEL_TYPE_HTTP \\| web .*\\| yes\n"));
    }

    @Test
    void aUdpTunnelCarriesDatagramsBothWays() throws Exception {
        singleManager();
        try (DatagramSocket destination = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket user = new DatagramSocket()) {
            String key = key(cli(handle, "singleTunnel createRawUdpTunnel localhost " + destination.getLocalPort() + " wg udp"));
            // Three bytes go to the ingress port, and the destination replies with one byte to the
            // packet's source address, which must reach the user socket.
            user.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, InetAddress.getLoopbackAddress(), ingressPort(key)));
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            destination.receive(packet);
            destination.send(new DatagramPacket(new byte[] {9}, 1, packet.getSocketAddress()));
            // A 5000 ms timeout makes a lost reply fail the receive instead of blocking forever.
            user.setSoTimeout(5000);
            DatagramPacket answer = new DatagramPacket(new byte[16], 16);
            user.receive(answer);
            assertEquals(3, packet.getLength());
            assertEquals(9, answer.getData()[0]);
        }
    }

    @Test
    void singleTunnelCommandsAndTheirErrors() throws Exception {
        SingleManager manager = singleManager();
        // A free port with no listener behind it, so listTunnels later shows this egress as not
        // available ("no").
        int closedPort = freePort();
        String key = key(cli(handle, "singleTunnel createRawTcpTunnel localhost " + closedPort + " ssh closed"));
        assertEquals("Set UriPath /x for WaitingEgress " + key + "\n", cli(handle, "singleTunnel setUriPath " + key + " /x"));
        assertEquals("Failed to setUriPath for WaitingEgress with id nope\n", cli(handle, "singleTunnel setUriPath nope /x"));
        // "abc" as a port puts the NumberFormatException text into the answer instead of throwing
        // out of cli.
        assertTrue(cli(handle, "singleTunnel createHTTPSTunnel localhost abc web bad").contains("NumberFormatException"));
        waitFor(() -> cloud.count("register egress " + key) >= 2, "registrations");
        assertTrue(cli(handle, "singleTunnel listTunnels").matches("(?s).*closed .*\\| /x +\\| no\n"));
        assertTrue(cli(handle, "singleTunnel forceUpdate").contains("Force update tunnel: " + manager.getLinkHolder().getLocationId() + " : " + key + " Name: closed Available: false"));
        // forceUpdate registers the egress once more, so the count reaches at least 3.
        waitFor(() -> cloud.count("register egress " + key) >= 3, "the forced registration");

        // A tunnel opened to a destination that refuses is closed again.
        ((com.evlemex.tunnel.edge.EdgeTunnelManager) manager.getTunnelManager()).receive("cloud", TunnelFrame.encode(TunnelFrame.OPEN, "tunnel-refused",
                ("{\"egress\":\"" + key + "\",\"ingressLocationId\":\"cloud\",\"ingressNid\":\"i\",\"userId\":\"u\"}").getBytes(StandardCharsets.UTF_8)));
        // After the OPEN frame naming the egress, the refused connection must leave the active
        // list, and the cloud then logs that the client closed the tunnel.
        waitFor(() -> manager.getTunnelManager().listActivesWithRemoteIngress().isEmpty(), "the refused tunnel to close");
        cloud.await("tunnel tunnel-refused closed by the client");
        // The add wizard takes 1, 4, host, port, subtype, name and then y, and the literal
        // backslash-u escape typed into the name comes back as the character itself.
        assertTrue(cli(handle, "singleTunnel add", "1", "4", "localhost", String.valueOf(closedPort), "wg", "desc \\u2605", "y")
                .contains("of type TUNNEL_TYPE_RAW and subtype wg Name: desc \u2605"));
        // Answering cancel at the port prompt aborts, so only the first create and this add
        // remain: 2 waiting egresses.
        assertTrue(cli(handle, "singleTunnel add", "1", "1", "localhost", "cancel").contains("Canceling!"));
        assertEquals(2, manager.getTunnelManager().listWaitingEgresses().size());
        // Removing the egress unregisters it at the cloud and leaves 1.
        assertEquals("Removed Waiting Egress with key " + key + "\n", cli(handle, "singleTunnel removeTunnel " + key));
        cloud.await("unregister egress " + key);
        assertEquals(1, manager.getTunnelManager().listWaitingEgresses().size());
    }

    @Test
    void egressesSurviveARestartAndAreInTheInventory() throws Exception {
        SingleManager manager = singleManager();
        String key = key(cli(handle, "singleTunnel createHTTPTunnel localhost " + echo.getLocalPort() + " web kept"));
        // Only the link is shut down, and the egress it served is loaded again by the next
        // singleManager call.
        manager.getLinkHolder().shutdown();

        SingleManager restarted = singleManager();
        assertEquals(key, restarted.getTunnelManager().listWaitingEgresses().get(0).getKey());
        // Clearing the printed log makes the await below match only an inventory sent after the
        // restart.
        cloud.printed.clear();
        restarted.getLinkHolder().setRestartConnection(true);
        restarted.getLinkHolder().cyclicTask();
        cloud.await("link: InventoryList", "\"classString\":\"WaitingEgress\",\"did\":\"" + key + "\"");
    }

    @Test
    void aDroppedLinkClosesItsTunnels() throws Exception {
        SingleManager manager = singleManager();
        String key = key(cli(handle, "singleTunnel createRawTcpTunnel localhost " + echo.getLocalPort() + " raw drop"));
        try (Socket user = new Socket("localhost", ingressPort(key))) {
            user.getOutputStream().write(1);
            assertEquals(1, user.getInputStream().read());
            // Closing the cloud drops the link, and the tunnel must leave the active list while
            // the user socket is still open.
            cloud.close();
            waitFor(() -> manager.getTunnelManager().listActivesWithRemoteIngress().isEmpty(), "tunnels closed with the link");
        }
    }

    @Test
    void multiTunnelCommandsActOnTheLinkOfALocation() throws Exception {
        // This manager is built with the cop trust, and the multiTunnel commands pick a link's
        // tunnel manager by location id.
        MultiTunnelLinkManager multi = new MultiTunnelLinkManager(home, DefaultTrustResourceFactory.getCopTrust(), cloud.copUrl(), cloud.linkServerUrl(), Poller.getInstance(), null);
        multi.setCommonEventGroup(new NioEventLoopGroup(1));
        new CliMultiTunnel(multi, handle);
        LinkHolder link = multi.createNewLinkAndStart();
        String location = link.getLocationId();
        int port = echo.getLocalPort();

        // Multi commands take the location id after the name, with an optional uri path after it.
        String first = key(cli(handle, "multiTunnel createHTTPTunnel localhost " + port + " web one " + location + " /one"));
        String second = key(cli(handle, "multiTunnel createHTTPSTunnel localhost " + port + " web two " + location));
        assertTrue(cli(handle, "multiTunnel createRawUdpTunnel localhost " + port + " wg three " + location).contains("of type TUNNEL_TYPE_RAW"));
        // An unknown location gives an error text, not an exception.
        assertTrue(cli(handle, "multiTunnel createRawTcpTunnel localhost " + port + " web x loc-none").contains("Did not find any tunnel manager for locationId loc-none"));
        assertTrue(cli(handle, "multiTunnel listTunnels").contains("| /one "));
        assertTrue(cli(handle, "multiTunnel setUriPath " + second + " /two " + location).startsWith("Set UriPath /two"));
        assertTrue(cli(handle, "multiTunnel copyFriendlyList").matches("(?s)Hostname .*localhost \\| \\d+ +\\| web +\\| two .*"));

        // Change wizard: tunnel 1, option 2 to set the uri path, the new path, then confirm.
        String changed = cli(handle, "multiTunnel change", "1", "2", "/changed", "y");
        assertTrue(changed.contains("Set UriPath /changed"), changed);
        // Option 1 of change removes the tunnel, which leaves two of the three created.
        assertTrue(cli(handle, "multiTunnel change", "1", "1", "y").contains("Removed Waiting Egress"));
        assertEquals(2, multi.getTunnelManager(location).listWaitingEgresses().size());
        // An empty selection is refused with a message.
        assertTrue(cli(handle, "multiTunnel removeTunnel", "").contains("No tunnels choosen!"));
        String present = multi.getTunnelManager(location).listWaitingEgresses().get(0).getKey();
        assertTrue(cli(handle, "multiTunnel removeTunnel " + present + " " + location).startsWith("Removed Waiting Egress with key " + present));
        // The empty port answer yields port 443 for the HTTPS type chosen with option 2.
        assertTrue(cli(handle, "multiTunnel add", "1", "2", "localhost", "", "wg", "added", "", "y").contains("port 443 of type TUNNEL_TYPE_HTTPS"));
        // "1,2" selects both remaining egresses in one removal.
        cli(handle, "multiTunnel removeTunnel", "1,2", "y");
        assertTrue(multi.getTunnelManager(location).listWaitingEgresses().isEmpty());
        assertTrue(cli(handle, "multiTunnel listActives " + location).contains("Active tunnels with remote ingress"));
        // With no traffic on this location, printStatistics prints nothing.
        assertEquals("", cli(handle, "multiTunnel printStatistics " + location));
    }
}
