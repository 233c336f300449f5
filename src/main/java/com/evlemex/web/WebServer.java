/*
 * Serves a small JSON API on the loopback interface with the JDK's built-in HTTP server and
 * forwards each request to TunnelApiService. handle strips /api/ from the path and splits the
 * rest. route builds a key from the method, the first segment and the count of remaining segments,
 * such as GET tunnels/1, and calls the matching service method. handle then writes the ApiResponse
 * as JSON with status 200, 400 or 404. Nothing listens until start is called.
 */
package com.evlemex.web;

import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.SingleManager;
import com.evlemex.web.model.ApiResponse;
import com.evlemex.web.model.CreateTunnelRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web API on loopback: JSON routes under /api onto TunnelApiService. An error answers 400, an
 * unknown route 404.
 */
public class WebServer {
    private static final Logger logger = LoggerFactory.getLogger(WebServer.class);

    private final int port;
    private final TunnelApiService service;

    public WebServer(int port, SingleManager singleManager, AtomicReference<MultiTunnelLinkManager> multiManager) {
        this.port = port;
        // The multi-link manager is passed on as an AtomicReference, so the service sees a manager
        // that is set or replaced after construction.
        this.service = new TunnelApiService(singleManager, multiManager);
    }

    public void start() {
        try {
            // The server binds only to the loopback address; a backlog of 0 means the system
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // A context ending in / catches every path below /api/, while /api itself and other
            // paths get the server's built-in 404.
            server.createContext("/api/", this::handle);
            // With two worker threads, at most two requests run at once and the rest wait in the
            // pool's queue.
            server.setExecutor(Executors.newFixedThreadPool(2));
            server.start();
            logger.info("Web API listening on port {}", port);
        } catch (IOException e) {
            // A bind failure, such as a port already in use, is only logged, and the program goes
            // on without the API.
            logger.error("Failed to start the web API on port {}", port, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        ApiResponse<?> response;
        try {
            // For /api/tunnels/loc1/eg1 this gives [tunnels, loc1, eg1]; split drops trailing
            // empty strings, so /api/links/ becomes [links].
            List<String> path = Arrays.asList(exchange.getRequestURI().getPath().replaceFirst("^/api/", "").split("/"));
            response = route(exchange.getRequestMethod(), path, exchange);
        } catch (IOException e) {
            // route only throws IOException while reading or parsing the JSON body, so this is
            // reported as a bad request with status 400.
            response = ApiResponse.error("Bad request body: " + e.getMessage());
        } catch (RuntimeException e) {
            logger.warn("Web API request failed", e);
            // Any other runtime failure from the service becomes a 400 carrying the exception
            // text, not a 500.
            response = ApiResponse.error(e.toString());
        }
        // Null means no route matched; a service answer with success false, or either catch above,
        // gives 400.
        int status = response == null ? 404 : (response.isSuccess() ? 200 : 400);
        byte[] body = TransportWrapperHelper.MAPPER.writeValueAsBytes(response == null ? ApiResponse.error("Not found") : response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact byte length is declared, so the response goes out with a fixed Content-Length
        // instead of chunked encoding.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Null for an unknown route.
     */
    private ApiResponse<?> route(String method, List<String> path, HttpExchange exchange) throws IOException {
        // For example, PUT /api/tunnels/loc1/eg1/uripath gives the key PUT tunnels/3; the method
        // is matched case-sensitively, exactly as sent.
        String route = method + " " + path.get(0) + "/" + (path.size() - 1);
        switch (route) {
            case "GET status/0":
                return service.getStatus();
            case "GET links/0":
                return service.getLinks();
            case "POST links/0":
                return service.createLink();
            case "DELETE links/1":
                return service.deleteLink(path.get(1));
            case "POST links/2":
                // Restart is the only action under a link id; any other third segment falls
                // through to 404.
                return "restart".equals(path.get(2)) ? service.restartLink(path.get(1)) : null;
            case "GET tunnels/0":
                return service.getTunnels();
            case "GET tunnels/1":
                return service.getTunnelsForLocation(path.get(1));
            case "POST tunnels/0":
                return service.createTunnel(body(exchange));
            case "PUT tunnels/2":
                return service.updateTunnel(path.get(1), path.get(2), body(exchange));
            case "DELETE tunnels/2":
                return service.removeTunnel(path.get(1), path.get(2));
            case "PUT tunnels/3":
                // The body is read only when the fourth segment is uripath, and only its uriPath
                // field is passed on.
                return "uripath".equals(path.get(3)) ? service.setUriPath(path.get(1), path.get(2), body(exchange).getUriPath()) : null;
            case "GET actives/1":
                return service.getActives(path.get(1));
            case "GET statistics/1":
                return service.getStatistics(path.get(1));
            default:
                return null;
        }
    }

    private CreateTunnelRequest body(HttpExchange exchange) throws IOException {
        // Malformed JSON makes readValue throw IOException, which handle answers with 400.
        return TransportWrapperHelper.MAPPER.readValue(exchange.getRequestBody(), CreateTunnelRequest.class);
    }
}
