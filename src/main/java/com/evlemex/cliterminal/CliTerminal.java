/*
 * Serves the command handle over plain text sockets on the loopback address. start binds the first
 * free port in a small range, then an accept thread starts one thread per connection. Every
 * session shares the same CliCommandHandle, so commands registered through getCliHandle are
 * visible to all sessions. A session prints a prompt, reads a trimmed line and passes it to the
 * handle together with the same reader, so interactive commands read their follow-up answers from
 * the same connection. Call setNumberOfPortIncreasesIfOccupied before start, because bind reads it
 * then.
 */
package com.evlemex.cliterminal;

import com.evlemex.cli.CliCommandHandle;
import com.evlemex.cli.Reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A telnet style terminal on loopback: one thread a session, a prompt, "exit" ends the session.
 */
public class CliTerminal {
    private static final Logger logger = LoggerFactory.getLogger(CliTerminal.class);

    private final int port;
    /**
     * Extra ports tried above port; the default 0 means only port itself.
     */
    private int numberOfPortIncreasesIfOccupied;
    private final CliCommandHandle cliHandle = new CliCommandHandle();

    public CliTerminal(int port) {
        this.port = port;
    }

    public void setNumberOfPortIncreasesIfOccupied(int numberOfPortIncreasesIfOccupied) {
        this.numberOfPortIncreasesIfOccupied = numberOfPortIncreasesIfOccupied;
    }

    public CliCommandHandle getCliHandle() {
        return cliHandle;
    }

    public void start() {
        ServerSocket serverSocket = bind();
        if (serverSocket == null) {
            return;
        }
        logger.info("CLI listening on port {}", serverSocket.getLocalPort());
        Thread acceptThread = new Thread(() -> {
            // Runs until the server socket is closed; a failed accept is logged and the loop keeps
            // accepting.
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> session(socket), "cli-session").start();
                } catch (IOException e) {
                    logger.error("CLI accept failed", e);
                }
            }
        }, "cli-accept");
        acceptThread.start();
    }

    private ServerSocket bind() {
        // With port 4000 and 2 increases, 4000, 4001 and 4002 are tried in order. Only an occupied
        // port moves on to the next one; any other I/O error stops the search.
        for (int i = 0; i <= numberOfPortIncreasesIfOccupied; i++) {
            try {
                // A backlog of 10 pending connections, bound to the loopback address so only this
                // machine can reach it.
                return new ServerSocket(port + i, 10, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                logger.warn("CLI port {} is occupied", port + i);
            } catch (IOException e) {
                logger.error("Failed to open CLI port {}", port + i, e);
                return null;
            }
        }
        logger.error("No free CLI port from {}", port);
        return null;
    }

    private void session(Socket socket) {
        // Closes the socket, reader and writer when the session ends, however it ends.
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            // Reader cannot throw checked exceptions, so a read failure is wrapped here and caught
            // at the end of the session.
            Reader reader = () -> {
                try {
                    String line = in.readLine();
                    return line == null ? null : line.trim();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
            out.println("Link client CLI. Type help for the commands, exit to leave.");
            while (true) {
                // The writer autoflushes only on println, so the prompt written with print needs
                // an explicit flush.
                out.print("> ");
                out.flush();
                String line = reader.readLine();
                // End of stream, as when the client disconnects, or the word exit ends the
                // session.
                if (line == null || line.equals("exit")) {
                    break;
                }
                cliHandle.handle(line, reader, out);
            }
        } catch (IOException | UncheckedIOException e) {
            logger.debug("CLI session ended", e);
        }
    }
}
