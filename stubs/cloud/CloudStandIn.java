// Stand-in for the cloud, which can't be had here: cop (peering over plain HTTP) and the link
// server (plain WebSocket on /link) on loopback, with a remote ingress for each available egress.
// It prints each message it receives. Written from the client's side of the protocol.
package cloud;

import com.evlemex.edge.wrap.BinaryMessageType;
import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.handling.xml.rpcmsg.ConnectorTransportWrapperObject;
import com.evlemex.tunnel.TunnelFrame;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class CloudStandIn {
    private static final ObjectMapper MAPPER = TransportWrapperHelper.MAPPER;
    private static final String INGRESS_LOCATION = "cloud";
    private static final String USER = "user-1";

    private final Consumer<String> printer;
    private final HttpServer cop;
    private final LinkServer linkServer;
    private final KeyPair caKey;
    private final X509Certificate caCertificate;
    /** Location info by did, as peering gave it. */
    private final Map<String, ObjectNode> locations = new ConcurrentHashMap<>();
    private final Map<String, Ingress> ingresses = new ConcurrentHashMap<>();
    /** Where each open tunnel's bytes from the link go. */
    private final Map<String, Consumer<byte[]>> tunnels = new ConcurrentHashMap<>();
    private final Map<String, Closeable> tunnelEnds = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    /** Where the locations are kept across restarts; null keeps them in memory only. */
    private final Path stateFile;

    public CloudStandIn(int copPort, int linkPort, Consumer<String> printer, Path stateFile) throws Exception {
        this.printer = printer;
        this.stateFile = stateFile;
        if (stateFile != null && Files.exists(stateFile)) {
            MAPPER.readTree(stateFile.toFile()).fields().forEachRemaining(entry -> locations.put(entry.getKey(), (ObjectNode) entry.getValue()));
            counter.set(locations.values().stream().mapToInt(location -> Integer.parseInt(location.path("locationId").asText().substring(4))).max().orElse(0));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKey = generator.generateKeyPair();
        caCertificate = sign(new X500Name("CN=Cloud stand-in CA"), caKey.getPublic());
        cop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), copPort), 0);
        cop.createContext("/", this::handleCop);
        linkServer = new LinkServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), linkPort));
        linkServer.setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        int copPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int linkPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        CloudStandIn standIn = new CloudStandIn(copPort, linkPort, System.out::println, Path.of("cloud-standin-locations.json"));
        standIn.start();
        System.out.println("Type: rename <did> <new location name>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length == 3 && parts[0].equals("rename")) {
                standIn.renameLocation(parts[1], parts[2]);
            }
        }
    }

    public void start() throws InterruptedException {
        cop.start();
        linkServer.start();
        synchronized (linkServer) {
            while (linkServer.getPort() == 0) {
                linkServer.wait(100);
            }
        }
        printer.accept("cop on http://localhost:" + getCopPort() + "/cop/auth, link server on ws://localhost:" + getLinkPort() + "/link");
    }

    public void stop() throws InterruptedException {
        cop.stop(0);
        linkServer.stop(1000);
        ingresses.values().forEach(Ingress::close);
        ingresses.clear();
        for (Closeable end : tunnelEnds.values()) {
            try {
                end.close();
            } catch (IOException e) {
                // already closed
            }
        }
        tunnels.clear();
    }

    public int getCopPort() {
        return cop.getAddress().getPort();
    }

    public int getLinkPort() {
        return linkServer.getPort();
    }

    public void renameLocation(String did, String name) {
        ObjectNode location = locations.get(did);
        if (location != null) {
            location.put("locationName", name);
            saveState();
            printer.accept("renamed " + did + " to " + name);
        }
    }

    private void saveState() {
        if (stateFile != null) {
            try {
                MAPPER.writeValue(stateFile.toFile(), locations);
            } catch (IOException e) {
                printer.accept("failed to save " + stateFile + ": " + e);
            }
        }
    }

    // ---- cop ----

    private void handleCop(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            String did = request.path("did").asText();
            ObjectNode location = locations.get(did);
            if (request.hasNonNull("csr")) {
                printer.accept("cop: signing did " + did);
                if (location == null) {
                    int number = counter.incrementAndGet();
                    location = MAPPER.createObjectNode().put("locationId", "loc-" + number)
                            .put("locationName", "Location " + number).put("accountNo", "acc-1")
                            .put("created", System.currentTimeMillis());
                    locations.put(did, location);
                    saveState();
                }
                PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(request.get("csr").asText())).readObject();
                X509Certificate certificate = sign(csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
                answer = MAPPER.writeValueAsBytes(location.deepCopy().put("certificate", pem(certificate) + pem(caCertificate)));
            } else if (location != null) {
                printer.accept("cop: location of did " + did);
                answer = MAPPER.writeValueAsBytes(location);
            } else {
                status = 404;
                answer = ("Unknown did " + did).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private X509Certificate sign(X500Name subject, java.security.PublicKey publicKey) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Cloud stand-in CA"),
                new BigInteger(64, new SecureRandom()), new Date(now - 60_000), new Date(now + 365L * 24 * 3600 * 1000), subject, publicKey);
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    private static String pem(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }

    // ---- link server ----

    private class LinkServer extends WebSocketServer {
        LinkServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String did = handshake.getFieldValue("did");
            ObjectNode location = locations.get(did);
            if (!handshake.getResourceDescriptor().startsWith("/link") || location == null) {
                printer.accept("link: refused did " + did);
                conn.close(1008, "Unknown did");
                return;
            }
            conn.setAttachment(location);
            printer.accept("link: open for did " + did + " (" + location.path("locationId").asText() + ")");
            sendDto(conn, "LinkConf", MAPPER.createObjectNode().put("createdTime", location.path("created").asLong()).put("delayThreshold", 500));
            sendDto(conn, "VerifyRequest", MAPPER.createObjectNode());
            sendDto(conn, "RequestInventoryFromLocation", MAPPER.createObjectNode());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            printer.accept("link: closed " + code + " " + reason);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            printer.accept("link: text " + message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            try {
                byte type = message.get();
                if (type == BinaryMessageType.DTO.getByte()) {
                    ConnectorTransportWrapperObject envelope = new TransportWrapperHelper().decodeEnvelope(message);
                    if ("SnitchWrapper".equals(envelope.getType())) {
                        printer.accept("link: snitch " + new String(hex(envelope.getPayload().path("encoded").asText()), StandardCharsets.UTF_8));
                    } else {
                        printer.accept("link: " + envelope.getType() + " " + envelope.getPayload());
                    }
                } else if (type == BinaryMessageType.TUNNEL_ENDPOINT.getByte()) {
                    handleTunnelFrame(conn, TunnelFrame.decode(message));
                }
            } catch (Exception e) {
                printer.accept("link: bad message " + e);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            printer.accept("link: error " + ex);
        }

        @Override
        public void onStart() {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void sendDto(WebSocket conn, String type, JsonNode payload) {
        ObjectNode location = conn.getAttachment();
        try {
            byte[] envelope = MAPPER.writeValueAsBytes(new ConnectorTransportWrapperObject(String.valueOf(counter.incrementAndGet()),
                    location.path("locationId").asText(), type, payload));
            conn.send(ByteBuffer.allocate(envelope.length + 1).put(BinaryMessageType.DTO.getByte()).put(envelope).flip());
        } catch (Exception e) {
            printer.accept("link: failed to send " + type + ": " + e);
        }
    }

    private static void sendTunnel(WebSocket conn, byte kind, String key, byte[] body) {
        ByteBuffer frame = TunnelFrame.encode(kind, key, body);
        if (conn.isOpen()) {
            conn.send(ByteBuffer.allocate(frame.remaining() + 1).put(BinaryMessageType.TUNNEL_ENDPOINT.getByte()).put(frame).flip());
        }
    }

    private void handleTunnelFrame(WebSocket conn, TunnelFrame frame) throws IOException {
        switch (frame.getKind()) {
            case TunnelFrame.REGISTER:
                JsonNode egress = MAPPER.readTree(frame.getBody());
                printer.accept("link: register egress " + frame.getKey() + " " + egress);
                if (egress.path("available").asBoolean()) {
                    if (!ingresses.containsKey(frame.getKey())) {
                        Ingress ingress = new Ingress(conn, frame.getKey(), "udp".equalsIgnoreCase(egress.path("streamingProtocol").asText()));
                        ingresses.put(frame.getKey(), ingress);
                        printer.accept("ingress " + frame.getKey() + " on port " + ingress.port);
                    }
                } else {
                    closeIngress(frame.getKey());
                }
                sendDto(conn, "RequestInventoryFromLocation", MAPPER.createObjectNode());
                break;
            case TunnelFrame.UNREGISTER:
                printer.accept("link: unregister egress " + frame.getKey());
                closeIngress(frame.getKey());
                break;
            case TunnelFrame.DATA:
                Consumer<byte[]> tunnel = tunnels.get(frame.getKey());
                if (tunnel != null) {
                    tunnel.accept(frame.getBody());
                }
                break;
            case TunnelFrame.CLOSE:
                printer.accept("link: tunnel " + frame.getKey() + " closed by the client");
                tunnels.remove(frame.getKey());
                Closeable end = tunnelEnds.remove(frame.getKey());
                if (end != null) {
                    end.close();
                }
                break;
            default:
                printer.accept("link: unknown tunnel frame " + frame.getKind());
        }
    }

    private void closeIngress(String key) {
        Ingress ingress = ingresses.remove(key);
        if (ingress != null) {
            ingress.close();
            printer.accept("ingress " + key + " closed");
        }
    }

    /**
     * A loopback port for one egress; each connection (each UDP peer) is carried as a tunnel.
     */
    private class Ingress {
        private final WebSocket conn;
        private final String key;
        private final Closeable socket;
        private final int port;

        Ingress(WebSocket conn, String key, boolean udp) throws IOException {
            this.conn = conn;
            this.key = key;
            if (udp) {
                DatagramSocket datagramSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                socket = datagramSocket;
                port = datagramSocket.getLocalPort();
                new Thread(() -> serveUdp(datagramSocket), "ingress-" + port).start();
            } else {
                ServerSocket serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
                socket = serverSocket;
                port = serverSocket.getLocalPort();
                new Thread(() -> serveTcp(serverSocket), "ingress-" + port).start();
            }
        }

        private String open() {
            String tunnelId = "tunnel-" + counter.incrementAndGet();
            ObjectNode open = MAPPER.createObjectNode().put("egress", key).put("ingressLocationId", INGRESS_LOCATION)
                    .put("ingressNid", "ingress-" + port).put("userId", USER);
            printer.accept("ingress " + key + ": open " + tunnelId);
            sendTunnel(conn, TunnelFrame.OPEN, tunnelId, open.toString().getBytes(StandardCharsets.UTF_8));
            return tunnelId;
        }

        private void serveTcp(ServerSocket serverSocket) {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    String tunnelId = open();
                    OutputStream out = client.getOutputStream();
                    tunnels.put(tunnelId, bytes -> {
                        try {
                            out.write(bytes);
                        } catch (IOException e) {
                            printer.accept("ingress " + key + ": write failed " + e);
                        }
                    });
                    tunnelEnds.put(tunnelId, client);
                    new Thread(() -> relay(client, tunnelId), tunnelId).start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void relay(Socket client, String tunnelId) {
            byte[] buffer = new byte[16384];
            try (InputStream in = client.getInputStream()) {
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    sendTunnel(conn, TunnelFrame.DATA, tunnelId, java.util.Arrays.copyOf(buffer, read));
                }
            } catch (IOException e) {
                // closed
            }
            if (tunnels.remove(tunnelId) != null) {
                tunnelEnds.remove(tunnelId);
                sendTunnel(conn, TunnelFrame.CLOSE, tunnelId, new byte[0]);
            }
        }

        private void serveUdp(DatagramSocket datagramSocket) {
            Map<SocketAddress, String> peers = new ConcurrentHashMap<>();
            byte[] buffer = new byte[65535];
            while (!datagramSocket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    datagramSocket.receive(packet);
                    SocketAddress peer = packet.getSocketAddress();
                    String tunnelId = peers.get(peer);
                    if (tunnelId == null || !tunnels.containsKey(tunnelId)) {
                        tunnelId = open();
                        peers.put(peer, tunnelId);
                        tunnels.put(tunnelId, bytes -> {
                            try {
                                datagramSocket.send(new DatagramPacket(bytes, bytes.length, peer));
                            } catch (IOException e) {
                                printer.accept("ingress " + key + ": send failed " + e);
                            }
                        });
                    }
                    sendTunnel(conn, TunnelFrame.DATA, tunnelId, java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                } catch (IOException e) {
                    return;
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
