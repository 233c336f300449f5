/*
 * Starts the client's entry points with key=value options against a TestSupport cloud, then checks
 * the link folders written to disk, the CLI answers over a TCP socket and the log level that an
 * option sets. Each test takes a fresh @TempDir base folder and a CLI port from freePort. session
 * opens one socket per command, reads up to the prompt, sends the command, reads up to the next
 * prompt and then sends exit. The last test leaves a peered link on disk and closes the cloud
 * first, so Main can only load that link once a restarted cloud on the same ports and state file
 * lets peering succeed.
 */
package com.evlemex.linkclient;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.evlemex.TestSupport;
import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.conf.LinkHolder;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import se.renvanix.fiona.poller.Poller;

import static com.evlemex.TestSupport.freePort;
import static com.evlemex.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {
    @TempDir
    Path base;

    /**
     * What the CLI on the port answers to the line.
     */
    static String session(int port, String line) throws Exception {
        // The first readPrompt swallows everything up to the first prompt, so the returned answer
        // holds only the output for the line plus the trailing prompt.
        try (Socket socket = new Socket("localhost", port)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            readPrompt(in);
            out.println(line);
            String answer = readPrompt(in);
            // exit is sent without reading any reply, and try-with-resources then closes the
            // socket.
            out.println("exit");
            return answer;
        }
    }

    private static String readPrompt(Reader in) throws Exception {
        StringBuilder text = new StringBuilder();
        // Reading stops only at a prompt that is either the whole text ("> ") or follows a
        // newline, so a "> " in the middle of a line does not end the answer.
        while (!text.toString().endsWith("\n> ") && !text.toString().equals("> ")) {
            text.append((char) in.read());
        }
        return text.toString();
    }

    private static Path onlyLink(Path folder) throws Exception {
        try (Stream<Path> links = Files.list(folder)) {
            // orElseThrow fails the test when no VIRT- folder exists, and the assert then requires
            // the link.p12 keystore inside the first one found.
            Path link = links.filter(path -> path.getFileName().toString().startsWith("VIRT-")).findFirst().orElseThrow();
            assertTrue(Files.exists(link.resolve("link.p12")));
            return link;
        }
    }

    @Test
    void mainStartsWithItsOptionsPeersAndServesTheCli() throws Exception {
        try (TestSupport cloud = new TestSupport()) {
            int cliPort = freePort();
            // copUrl is passed inside literal quotes and still works, and the bare debug flag is
            // checked below through ChannelSwitch's logger level being TRACE.
            Main.main(new String[] {"path=" + base, "subfolder=sub", "copUrl=\"" + cloud.copUrl() + "\"", "linkServerUrl=" + cloud.linkServerUrl(),
                    "cliPort=" + cliPort, "webPort=0", "debug"});
            // With subfolder=sub the main link is written under .linkclient/sub/singleMaster.
            onlyLink(base.resolve(".linkclient/sub/singleMaster"));
            String status = session(cliPort, "singleManager status");
            // (?s) lets .* span lines, and the row must show a loc- id, a Location name, the VIRT-
            // did and two yes columns.
            assertTrue(status.matches("(?s).*loc-\\d+ +\\| Location \\d+ +\\| VIRT-\\S+ \\| yes +\\| yes.*"), status);
            assertTrue(session(cliPort, "help").contains("link create : Create a new link and peer it"));
            assertEquals(Level.TRACE, ((Logger) LoggerFactory.getLogger("com.evlemex.tunnel.ChannelSwitch")).getLevel());
            cloud.await("link: InventoryList");
        }
    }

    @Test
    void mainSingleTestStartsInTcopWithTrustAll() throws Exception {
        try (TestSupport cloud = new TestSupport()) {
            int cliPort = freePort();
            // tcop and trustAll are bare flags, and the link is then expected under .single/tcop,
            // with the cloud logging an open for the did that names its folder.
            MainSingleTest.main(new String[] {"path=" + base, "tcop", "trustAll", "copUrl=" + cloud.copUrl(), "linkServerUrl=" + cloud.linkServerUrl(),
                    "cliPort=" + cliPort});
            Path link = onlyLink(base.resolve(".single/tcop"));
            cloud.await("link: open for did " + link.getFileName());
            assertTrue(session(cliPort, "singleTunnel listTunnels").startsWith("LocationId | Key"));
        }
    }

    @Test
    void theMultiManagerStartedByThePollLoadsTheLinksOnDisk() throws Exception {
        Path state = base.resolve("state.json");
        // Port 0 lets the cloud pick free ports, which are read back so the restarted cloud below
        // can bind the same ports with the same state file.
        TestSupport cloud = new TestSupport(0, 0, state);
        int copPort = cloud.standIn.getCopPort();
        int linkPort = cloud.standIn.getLinkPort();
        String[] args = {"path=" + base, "subfolder=later", "copUrl=" + cloud.copUrl(), "linkServerUrl=" + cloud.linkServerUrl(), "cliPort=" + freePort(), "webPort=0"};
        // Peers one link under .linkclient/later directly and shuts it down, so Main later finds a
        // link on disk that it did not create.
        MultiTunnelLinkManager links = new MultiTunnelLinkManager(base.resolve(".linkclient/later"), cloud.copUrl(), cloud.linkServerUrl(), Poller.getInstance(), true, null);
        links.setCommonEventGroup(new NioEventLoopGroup(1));
        LinkHolder onDisk = links.createNewLinkAndStart();
        onDisk.shutdown();
        // Closed before Main runs, so nothing answers on copPort and linkPort until the restarted
        // TestSupport binds them again.
        cloud.close();

        // The main link can't peer at start, so the poll starts the multi manager once it has.
        Main.main(args);
        // The 150_000 ms limit leaves a margin over the 90 s poll run that the comment above
        // names.
        try (TestSupport restarted = new TestSupport(copPort, linkPort, state)) {
            // Peering at the first cyclic task (60 s), the multi manager at the poll's second run (90 s).
            waitFor(() -> restarted.count("link: open for did " + onDisk.getDid()) > 0, "the link on disk connected", 150_000);
        }
    }
}
