/*
 * Starts a CloudStandIn on the given ports and collects every line it hands to printed, so tests
 * can wait for and count its output. await and count search those lines. waitFor polls a condition
 * every 50 ms until a timeout fails the test, while freePort and cli help tests open sockets and
 * drive a CliCommandHandle with scripted answers. close stops the server, so instances belong in
 * try-with-resources.
 */
package com.evlemex;

import cloud.CloudStandIn;

import com.evlemex.cli.CliCommandHandle;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import se.renvanix.fiona.poller.Poller;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The cloud stand-in on free loopback ports, and helpers to wait and to run CLI lines.
 */
public class TestSupport implements AutoCloseable {
    static {
        // Inserted at position 1 in the static block, so the BouncyCastle provider is preferred
        // over the JDK providers for every test in this JVM.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The static block runs once per class load, so the poller is started only once however
        // many instances are made.
        Poller.getInstance().startThePollerWithoutWatchdog();
    }

    /**
     * A CopyOnWriteArrayList lets await and count stream over the lines while other threads keep
     * adding to it, without a ConcurrentModificationException.
     */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    public final CloudStandIn standIn;

    public TestSupport() throws Exception {
        // The default constructor passes 0 for both ports and no state file; copUrl and
        // linkServerUrl then read the actual ports back from the server.
        this(0, 0, null);
    }

    public TestSupport(int copPort, int linkPort, Path stateFile) throws Exception {
        standIn = new CloudStandIn(copPort, linkPort, printed::add, stateFile);
        standIn.start();
    }

    public String copUrl() {
        return "http://localhost:" + standIn.getCopPort() + "/cop/auth";
    }

    public String linkServerUrl() {
        return "ws://localhost:" + standIn.getLinkPort() + "/link";
    }

    /**
     * The first line the stand-in printed that holds all the parts, waiting for it.
     */
    public String await(String... parts) {
        String[] found = new String[1];
        // The lambda stores the match in found[0] as a side effect, because it cannot assign a
        // local variable; await("created", "loc1") returns the first line containing both words.
        waitFor(() -> (found[0] = printed.stream().filter(line -> Arrays.stream(parts).allMatch(line::contains)).findFirst().orElse(null)) != null,
                "stand-in printed " + Arrays.toString(parts));
        return found[0];
    }

    /**
     * Counts only the lines seen so far and does not wait, so call it after an await when lines
     * may still be arriving.
     */
    public long count(String part) {
        return printed.stream().filter(line -> line.contains(part)).count();
    }

    @Override
    public void close() throws Exception {
        standIn.stop();
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        waitFor(condition, what, 15_000);
    }

    public static void waitFor(BooleanSupplier condition, String what, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so a condition that is still false after the timeout ends both the
                // loop and the test.
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a port; the socket is closed before returning, so the port
        // is free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs a CLI line as a session would, answering its questions in order.
     */
    public static String cli(CliCommandHandle handle, String line, String... answers) {
        Deque<String> lines = new ArrayDeque<>(Arrays.asList(answers));
        StringWriter out = new StringWriter();
        // lines::poll supplies the answers in order and gives null once they run out.
        handle.handle(line, lines::poll, new PrintWriter(out));
        return out.toString();
    }
}
