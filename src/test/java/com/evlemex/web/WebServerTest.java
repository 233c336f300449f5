/*
 * Runs WebServer on a free port over a peered SingleManager and an AtomicReference to a
 * MultiTunnelLinkManager, then calls each REST route with the JDK HttpClient and checks the JSON
 * data, messages and status codes. The reference starts empty, so creating a link answers 400
 * until a manager is set into it. Since that later set enables the route, the server reads the
 * reference when it handles a call. Tunnels are created for the single link's location against a
 * loopback ServerSocket, then updated, removed, opened by a user socket and counted in statistics.
 */
package com.evlemex.web;

import com.evlemex.TestSupport;
import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.SingleManager;
import com.evlemex.util.DefaultTrustResourceFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.renvanix.fiona.poller.Poller;

import static com.evlemex.TestSupport.freePort;
import static com.evlemex.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebServerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path home;
    int port;
    /**
     * Holds the status of the most recent call, because call returns only the parsed body.
     */
    int lastStatus;

    private JsonNode call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        lastStatus = response.statusCode();
        // Every answer, errors and 404 included, is parsed as JSON, so each route must reply with
        // a JSON body.
        return MAPPER.readTree(response.body());
    }

    private static String tunnel(String location, String type, int port) {
        return "{\"locationId\":\"" + location + "\",\"tunnelType\":\"" + type + "\",\"hostname\":\"localhost\",\"port\":" + port
                + ",\"subType\":\"web\",\"description\":\"d \\\\u2605\",\"uriPath\":\"/p\"}";
    }

    @Test
    void everyRouteAnswers() throws Exception {
        // Nothing ever accepts on destination, so connections wait in its backlog of 10 and bytes
        // sent are counted toward the egress without any echo.
        try (TestSupport cloud = new TestSupport(); ServerSocket destination = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            SingleManager single = new SingleManager(home.resolve("singleMaster"), DefaultTrustResourceFactory.getCopTrust(), cloud.copUrl(), cloud.linkServerUrl(), Poller.getInstance(), null);
            single.setCommonEventGroup(new NioEventLoopGroup(1));
            single.init(true);
            single.createNewLink().connect();
            String main = single.getLinkHolder().getDid();
            String location = single.getLinkHolder().getLocationId();
            AtomicReference<MultiTunnelLinkManager> multi = new AtomicReference<>();
            port = freePort();
            // multi is still empty here, which the status and the first POST below rely on.
            new WebServer(port, single, multi).start();

            JsonNode status = call("GET", "/api/status", null).get("data");
            assertEquals(location, status.get("locationId").asText());
            assertTrue(status.get("peered").asBoolean() && status.get("connected").asBoolean() && !status.get("multiManagerActive").asBoolean());
            assertEquals("Multi manager not active. Cannot create new links before peering.", call("POST", "/api/links", null).get("message").asText());
            // The missing multi manager is a client error, so the status is 400.
            assertEquals(400, lastStatus);

            MultiTunnelLinkManager manager = new MultiTunnelLinkManager(home, DefaultTrustResourceFactory.getCopTrust(), cloud.copUrl(), cloud.linkServerUrl(), Poller.getInstance(), null);
            manager.setCommonEventGroup(new NioEventLoopGroup(1));
            multi.set(manager);
            JsonNode created = call("POST", "/api/links", null).get("data");
            assertTrue(created.get("peered").asBoolean() && created.get("connected").asBoolean());
            String other = created.get("did").asText();
            JsonNode links = call("GET", "/api/links", null).get("data");
            assertEquals(2, links.size());
            // The main session is listed first and carries the 500 delay threshold.
            assertTrue(links.get(0).get("mainSession").asBoolean() && links.get(0).get("delayThreshold").asLong() == 500);
            assertEquals("Cannot delete the main session", call("DELETE", "/api/links/" + main, null).get("message").asText());
            assertEquals("Restart triggered", call("POST", "/api/links/" + other + "/restart", null).get("message").asText());
            assertEquals("Link removed", call("DELETE", "/api/links/" + other, null).get("message").asText());

            // Each of the four type strings creates a tunnel with the same body.
            for (String type : new String[] {"http", "https", "raw_tcp", "raw_udp"}) {
                assertEquals("Tunnel created", call("POST", "/api/tunnels", tunnel(location, type, destination.getLocalPort())).get("message").asText());
            }
            JsonNode tunnels = call("GET", "/api/tunnels/" + location, null).get("data");
            assertEquals(4, tunnels.size());
            // Without a location, the route lists the same four tunnels.
            assertEquals(4, call("GET", "/api/tunnels", null).get("data").size());
            assertEquals("d \u2605", tunnels.get(0).get("descriptiveName").asText());
            // A fifth tunnel, whose egressId is kept for the update and removal calls.
            String egress = call("POST", "/api/tunnels", tunnel(location, "raw_tcp", destination.getLocalPort())).get("data").get("egressId").asText();

            // PUT replaces the tunnel's fields, so port 7 and raw_udp come back as port 7 with
            // streamingProtocol udp.
            JsonNode updated = call("PUT", "/api/tunnels/" + location + "/" + egress, tunnel(location, "raw_udp", 7)).get("data");
            assertEquals(7, updated.get("port").asInt());
            assertEquals("udp", updated.get("streamingProtocol").asText());
            assertEquals("URI path set", call("PUT", "/api/tunnels/" + location + "/" + egress + "/uripath", "{\"uriPath\":\"/q\"}").get("message").asText());
            assertEquals("Tunnel removed", call("DELETE", "/api/tunnels/" + location + "/" + egress, null).get("message").asText());
            // A second DELETE of the same egress fails with a message naming it.
            assertEquals("Failed to remove tunnel " + egress, call("DELETE", "/api/tunnels/" + location + "/" + egress, null).get("message").asText());

            // Picks the raw TCP egress created in the loop, the one the user socket below opens.
            String tcp = single.getTunnelManager().listWaitingEgresses().stream().filter(e -> e.getType().equals("TUNNEL_TYPE_RAW") && e.getStreamingProtocol().equals("tcp"))
                    .findFirst().orElseThrow().getKey();
            String line = cloud.await("ingress " + tcp + " on port");
            try (Socket user = new Socket("localhost", Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)))) {
                user.getOutputStream().write(new byte[] {1, 2});
                waitFor(() -> single.getTunnelManager().listActivesWithRemoteIngress().size() == 1, "an open tunnel");
                JsonNode active = call("GET", "/api/actives/" + location, null).get("data").get(0);
                assertEquals(location + ":" + tcp, active.get("egressId").asText());
            }
            waitFor(() -> single.getTunnelManager().listActivesWithRemoteIngress().isEmpty(), "the closed tunnel");
            JsonNode stats = call("GET", "/api/statistics/" + location, null).get("data").get(0);
            assertEquals("user-1", stats.get("userId").asText());
            // Both bytes written by the user socket count toward the egress.
            assertEquals(2, stats.get("locations").get(0).get("bytesToEgress").asLong());

            // An unknown location gives 400, an unknown path 404, and a body that is not JSON 400.
            call("GET", "/api/actives/loc-none", null);
            assertEquals(400, lastStatus);
            call("GET", "/api/nothing", null);
            assertEquals(404, lastStatus);
            assertTrue(call("POST", "/api/tunnels", "not json").get("message").asText().startsWith("Bad request body"));
            assertEquals(400, lastStatus);
        }
    }
}
