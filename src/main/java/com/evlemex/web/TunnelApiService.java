/*
 * Backs a web API over the tunnel links, and expected failures come back as error ApiResponses
 * rather than as exceptions. Links come from two sources: the single manager's main link, and the
 * multi manager, which is read on each call from an AtomicReference that holds null while it is
 * not active. getAllTunnelLinks merges the two without listing the main link twice. Operations for
 * one location go through findTunnelManager, which uses the single manager when the location
 * matches its link and otherwise asks the multi manager. Results are copied field by field into
 * the web model classes.
 */
package com.evlemex.web;

import com.evlemex.cli.TunnelCliSupport;
import com.evlemex.cloud.tunnel.v1.TunnelType;
import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.SingleManager;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.tunnel.ChannelSwitch;
import com.evlemex.tunnel.Statistics;
import com.evlemex.tunnel.WaitingEgress;
import com.evlemex.tunnel.edge.EdgeTunnelManager;
import com.evlemex.tunnel.edge.TunnelManager;
import com.evlemex.tunnel.edge.UserTunnelStatistics;
import com.evlemex.web.model.ActiveInfo;
import com.evlemex.web.model.ApiResponse;
import com.evlemex.web.model.CreateTunnelRequest;
import com.evlemex.web.model.LinkInfo;
import com.evlemex.web.model.StatsInfo;
import com.evlemex.web.model.StatusInfo;
import com.evlemex.web.model.TunnelInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelApiService {

    private static final Logger logger = LoggerFactory.getLogger(TunnelApiService.class);

    private final SingleManager singleManager;
    /**
     * Read with get() on every call rather than cached, so a multi manager set or cleared
     * elsewhere takes effect at once.
     */
    private final AtomicReference<MultiTunnelLinkManager> multiManager;
    /**
     * Used only for createNewTunnelId; its other helpers are called statically.
     */
    private final TunnelCliSupport tunnelCliSupport = new TunnelCliSupport();

    public TunnelApiService(SingleManager singleManager, AtomicReference<MultiTunnelLinkManager> multiManager) {
        this.singleManager = singleManager;
        this.multiManager = multiManager;
    }

    // ---- Status ----

    public ApiResponse<StatusInfo> getStatus() {
        // Link fields are filled only when a main link exists; otherwise they keep StatusInfo's
        // defaults.
        StatusInfo status = new StatusInfo();

        LinkHolder linkHolder = singleManager.getLinkHolder();
        if (linkHolder != null) {
            status.setPeered(linkHolder.isPeered());
            status.setConnected(linkHolder.isConnected());
            status.setLocationId(linkHolder.getLocationId());
            status.setLocationName(linkHolder.getLocationName());
            status.setGroupId(linkHolder.getAccountNumber());
        }

        MultiTunnelLinkManager multi = multiManager.get();
        status.setMultiManagerActive(multi != null);
        if (multi != null) {
            // With a multi manager, the count is however many links its getAllLinks returns.
            // Without one, the count is 1 if a main link exists and 0 if not.
            status.setNumberOfLinks(multi.getAllLinks().size());
        } else {
            status.setNumberOfLinks(linkHolder != null ? 1 : 0);
        }

        return ApiResponse.ok(status);
    }

    // ---- Links ----

    public ApiResponse<List<LinkInfo>> getLinks() {
        // The main link comes first, followed by every other multi-manager link.
        List<TunnelLink> links = getAllTunnelLinks();
        LinkHolder mainLink = singleManager.getLinkHolder();

        List<LinkInfo> result = links.stream().map(link -> {
            LinkInfo info = toLinkInfo(link);
            // Reference comparison marks only the entry that is the very same object as the single
            // manager's link, not one that merely has equal values.
            info.setMainSession(link == mainLink);
            return info;
        }).collect(Collectors.toList());

        return ApiResponse.ok(result);
    }

    public ApiResponse<LinkInfo> createLink() {
        MultiTunnelLinkManager multi = multiManager.get();
        // Only the multi manager can add links, so without one this fails at once.
        if (multi == null) {
            return ApiResponse.error("Multi manager not active. Cannot create new links before peering.");
        }

        LinkHolder newLink = multi.createNewLinkAndStart();
        if (newLink == null) {
            return ApiResponse.error("Failed to create new link");
        }

        // createNewLinkAndStart returns a LinkHolder, which is cast to TunnelLink so toLinkInfo
        // can read its delay and tunnel fields.
        LinkInfo info = toLinkInfo((TunnelLink)newLink);
        return ApiResponse.ok("Link created", info);
    }

    public ApiResponse<String> deleteLink(String did) {
        // Don't allow deleting the main session (single manager's link)
        LinkHolder mainLink = singleManager.getLinkHolder();
        // did.equals is called directly, so did must be non-null. The main session is refused even
        // if the multi manager also lists it.
        if (mainLink != null && did.equals(mainLink.getDid())) {
            return ApiResponse.error("Cannot delete the main session");
        }

        MultiTunnelLinkManager multi = multiManager.get();
        if (multi == null) {
            return ApiResponse.error("Multi manager not active");
        }

        // Find the link by DID
        List<TunnelLink> links = multi.getAllTunnelLinks();
        // Only the multi manager's links are searched, and the first one whose DID matches is
        // taken.
        TunnelLink target = links.stream()
            .filter(l -> did.equals(l.getDid()))
            .findFirst()
            .orElse(null);

        if (target == null) {
            return ApiResponse.error("Link not found: " + did);
        }

        // Delete tunnels and shutdown the link
        target.deleteTunnels();
        // Tunnels are deleted and the link is shut down before removeLink is called. If removal
        // then fails, the link is already stopped while the multi manager still holds it.
        target.shutdown();

        // Remove from multi manager
        boolean removed = multi.removeLink(did, target);
        if (removed) {
            return ApiResponse.ok("Link removed", did);
        }
        return ApiResponse.error("Failed to remove link " + did);
    }

    public ApiResponse<String> restartLink(String did) {
        List<TunnelLink> links = getAllTunnelLinks();
        // Unlike deleteLink, this search includes the main link, so the main session can be
        // restarted.
        TunnelLink target = links.stream()
            .filter(l -> did.equals(l.getDid()))
            .findFirst()
            .orElse(null);

        if (target == null) {
            return ApiResponse.error("Link not found: " + did);
        }

        // Only the restart flag is set, so the response means the restart was requested, not that
        // the link has reconnected.
        target.setRestartConnection(true);
        return ApiResponse.ok("Restart triggered", did);
    }

    // ---- Tunnels ----

    public ApiResponse<List<TunnelInfo>> getTunnels() {
        List<TunnelLink> links = getAllTunnelLinks();
        // Pairs each waiting egress with its link's location id, across all links.
        List<TunnelCliSupport.EgressLocationWrap> wraps =
            TunnelCliSupport.getAllTunnelsWithLocation(links);

        List<TunnelInfo> result = wraps.stream()
            .map(this::toTunnelInfo)
            .collect(Collectors.toList());

        return ApiResponse.ok(result);
    }

    public ApiResponse<List<TunnelInfo>> getTunnelsForLocation(String locationId) {
        List<TunnelLink> links = getAllTunnelLinks();
        List<TunnelCliSupport.EgressLocationWrap> wraps =
            TunnelCliSupport.getAllTunnelsWithLocation(links);

        // Filters the full list by location id. An unknown location gives an empty list rather
        // than an error.
        List<TunnelInfo> result = wraps.stream()
            .filter(w -> locationId.equals(w.getLocationId()))
            .map(this::toTunnelInfo)
            .collect(Collectors.toList());

        return ApiResponse.ok(result);
    }

    public ApiResponse<TunnelInfo> createTunnel(CreateTunnelRequest request) {
        String locationId = request.getLocationId();

        // Resolving the manager first means a location with no manager fails before any id is
        // generated.
        TunnelManager tunnelManager = findTunnelManager(locationId);
        if (tunnelManager == null) {
            return ApiResponse.error("No tunnel manager found for location " + locationId);
        }

        // Only an EdgeTunnelManager can create egresses; other TunnelManager types are refused.
        if (!(tunnelManager instanceof EdgeTunnelManager)) {
            return ApiResponse.error("Tunnel manager does not support creating egresses");
        }
        EdgeTunnelManager edgeTunnelManager = (EdgeTunnelManager) tunnelManager;

        // The new egress id is generated here and is not taken from the request.
        String egressId = tunnelCliSupport.createNewTunnelId();
        String description = TunnelCliSupport.unescapeUnicode(request.getDescription());

        // The type string sets both the tunnel type and the streaming protocol. "raw_udp" gives
        // TUNNEL_TYPE_RAW over "udp", "https" gives TUNNEL_TYPE_HTTPS over "tcp", and null or
        // unrecognised text gives raw over tcp.
        TunnelType tunnelType = parseTunnelType(request.getTunnelType());
        String streamingProtocol = "tcp";
        if ("raw_udp".equalsIgnoreCase(request.getTunnelType())) {
            streamingProtocol = "udp";
        }

        try {
            // The arguments are positional. The "" and null in the middle are always passed as
            // they are and are not taken from the request.
            WaitingEgress egress = edgeTunnelManager.createWaitingEgress(
                egressId, locationId,
                request.getHostname(), request.getPort(),
                description, streamingProtocol,
                tunnelType.name(), request.getSubType(),
                "", null,
                request.getUriPath()
            );

            if (egress == null) {
                return ApiResponse.error("Failed to create tunnel");
            }

            TunnelInfo info = new TunnelInfo();
            info.setLocationId(locationId);
            info.setEgressId(egress.getKey());
            info.setDescriptiveName(egress.getDescriptiveName());
            info.setHostname(egress.getHostname());
            info.setPort(egress.getPort());
            info.setType(egress.getType());
            info.setSubtype(egress.getSubtype());
            info.setStreamingProtocol(egress.getStreamingProtocol());
            info.setUriPath(egress.getUriPath());
            // The tunnel is reported active when the new egress's destination needs no
            // verification, which is the same test toTunnelInfo uses.
            info.setEgressActive(!egress.destinationNeedVerification());

            return ApiResponse.ok("Tunnel created", info);
        } catch (SSLException e) {
            logger.error("SSL error creating tunnel", e);
            return ApiResponse.error("SSL error creating tunnel: " + e.getMessage());
        }
    }

    public ApiResponse<TunnelInfo> updateTunnel(String locationId, String egressId, CreateTunnelRequest request) {
        // Follows createTunnel's steps, but keeps the caller's egressId and reads the egress back
        // afterwards.
        TunnelManager tunnelManager = findTunnelManager(locationId);
        if (tunnelManager == null) {
            return ApiResponse.error("No tunnel manager found for location " + locationId);
        }

        if (!(tunnelManager instanceof EdgeTunnelManager)) {
            return ApiResponse.error("Tunnel manager does not support updating egresses");
        }
        EdgeTunnelManager edgeTunnelManager = (EdgeTunnelManager) tunnelManager;

        String description = TunnelCliSupport.unescapeUnicode(request.getDescription());
        TunnelType tunnelType = parseTunnelType(request.getTunnelType());
        String streamingProtocol = "tcp";
        if ("raw_udp".equalsIgnoreCase(request.getTunnelType())) {
            streamingProtocol = "udp";
        }

        // Uses the same type-to-protocol mapping and the same fixed "" and null arguments as
        // createTunnel.
        boolean updated = edgeTunnelManager.updateWaitingEgress(
            egressId, locationId,
            request.getHostname(), request.getPort(),
            description, streamingProtocol,
            tunnelType.name(), request.getSubType(),
            "", null,
            request.getUriPath()
        );

        if (!updated) {
            return ApiResponse.error("Failed to update tunnel " + egressId);
        }

        // Retrieve the updated egress for the response
        WaitingEgress egress = edgeTunnelManager.listWaitingEgresses().stream()
            .filter(e -> egressId.equals(e.getKey()))
            .findFirst()
            .orElse(null);

        // This error is returned even though the update itself reported success.
        if (egress == null) {
            return ApiResponse.error("Tunnel updated but could not retrieve updated state");
        }

        TunnelInfo info = new TunnelInfo();
        info.setLocationId(locationId);
        info.setEgressId(egress.getKey());
        info.setDescriptiveName(egress.getDescriptiveName());
        info.setHostname(egress.getHostname());
        info.setPort(egress.getPort());
        info.setType(egress.getType());
        info.setSubtype(egress.getSubtype());
        info.setStreamingProtocol(egress.getStreamingProtocol());
        info.setUriPath(egress.getUriPath());
        info.setEgressActive(!egress.destinationNeedVerification());

        return ApiResponse.ok("Tunnel updated", info);
    }

    public ApiResponse<String> removeTunnel(String locationId, String egressId) {
        TunnelManager tunnelManager = findTunnelManager(locationId);
        if (tunnelManager == null) {
            return ApiResponse.error("No tunnel manager found for location " + locationId);
        }

        // Works with any TunnelManager, unlike create and update, which need an EdgeTunnelManager.
        boolean removed = tunnelManager.removeWaitingEgress(egressId);
        if (removed) {
            return ApiResponse.ok("Tunnel removed", egressId);
        }
        return ApiResponse.error("Failed to remove tunnel " + egressId);
    }

    public ApiResponse<String> setUriPath(String locationId, String egressId, String uriPath) {
        TunnelManager tunnelManager = findTunnelManager(locationId);
        if (tunnelManager == null) {
            return ApiResponse.error("No tunnel manager found for location " + locationId);
        }

        boolean success = tunnelManager.setWaitingEgressUriPath(egressId, uriPath);
        if (success) {
            // On success, the response carries the path that was requested.
            return ApiResponse.ok("URI path set", uriPath);
        }
        return ApiResponse.error("Failed to set URI path for " + egressId);
    }

    // ---- Actives ----

    public ApiResponse<List<ActiveInfo>> getActives(String locationId) {
        TunnelManager tunnelManager = findTunnelManager(locationId);
        if (tunnelManager == null) {
            return ApiResponse.error("No tunnel manager found for location " + locationId);
        }

        List<ActiveInfo> actives = new ArrayList<>();
        // Only switches that have a remote ingress are listed, with their egress and ingress ids
        // turned into strings.
        for (ChannelSwitch cs : tunnelManager.listActivesWithRemoteIngress()) {
            actives.add(new ActiveInfo(
                cs.getTunnelId(),
                cs.getTunnelEgressId().toString(),
                cs.getTunnelIngressId().toString()
            ));
        }
        return ApiResponse.ok(actives);
    }

    // ---- Statistics ----

    public ApiResponse<List<StatsInfo>> getStatistics(String locationId) {
        TunnelManager tunnelManager = findTunnelManager(locationId);
        if (tunnelManager == null) {
            return ApiResponse.error("No tunnel manager found for location " + locationId);
        }

        List<StatsInfo> result = new ArrayList<>();
        List<UserTunnelStatistics> stats = tunnelManager.getStatistics();
        for (UserTunnelStatistics userStats : stats) {
            String userId = userStats.getUserId();
            Map<String, Statistics> locationStats = userStats.getStats();
            // The user's open-connection figures are fetched once per user and matched against the
            // recorded stats by the same key.
            Map<String, Statistics> openConnections = tunnelManager.getOpenConnectionsStatistics(userId);

            List<StatsInfo.LocationStats> locStatsList = new ArrayList<>();
            for (Map.Entry<String, Statistics> entry : locationStats.entrySet()) {
                Statistics open = openConnections.get(entry.getKey());
                // Open-connection bytes are added to the recorded bytes for each key. For example,
                // 1000 recorded plus 250 open toward egress gives 1250, and a key with no open
                // entry adds 0. Keys found only among open connections are not reported.
                long bytesToEgress = entry.getValue().getBytesToEgress() +
                    (open != null ? open.getBytesToEgress() : 0);
                long bytesToIngress = entry.getValue().getBytesToIngress() +
                    (open != null ? open.getBytesToIngress() : 0);
                locStatsList.add(new StatsInfo.LocationStats(entry.getKey(), bytesToEgress, bytesToIngress));
            }
            result.add(new StatsInfo(userId, locStatsList));
        }
        return ApiResponse.ok(result);
    }

    // ---- Helpers ----

    private List<TunnelLink> getAllTunnelLinks() {
        // The main link is included only if it is a TunnelLink, and it is placed first.
        List<TunnelLink> result = new ArrayList<>();
        LinkHolder linkHolder = singleManager.getLinkHolder();
        if (linkHolder instanceof TunnelLink) {
            result.add((TunnelLink)linkHolder);
        }
        MultiTunnelLinkManager multi = multiManager.get();
        if (multi != null) {
            for (TunnelLink link : multi.getAllTunnelLinks()) {
                // Skips the main link by reference so that it is not listed twice when the multi
                // manager also holds it.
                if (link != linkHolder) {
                    result.add(link);
                }
            }
        }
        return result;
    }

    private TunnelManager findTunnelManager(String locationId) {
        LinkHolder linkHolder = singleManager.getLinkHolder();
        // The main link's manager is used when the location matches. Otherwise the multi manager's
        // answer is returned as is, which may be null, and the result is null when neither manager
        // is present.
        if (linkHolder != null && locationId.equals(linkHolder.getLocationId())) {
            return singleManager.getTunnelManager();
        }

        MultiTunnelLinkManager multi = multiManager.get();
        if (multi != null) {
            return multi.getTunnelManager(locationId);
        }

        return null;
    }

    private LinkInfo toLinkInfo(TunnelLink link) {
        LinkInfo info = new LinkInfo();
        info.setLocationId(link.getLocationId());
        info.setLocationName(link.getLocationName());
        info.setDid(link.getDid());
        info.setGroupId(link.getAccountNumber());
        info.setPeered(link.isPeered());
        info.setConnected(link.isConnected());
        info.setConnectionAge(link.getConnectionLength());
        info.setDelay(link.getCurrentDelay());
        // A failure reading the delay threshold does not fail the whole listing; -1 is reported
        // instead.
        try {
            info.setDelayThreshold(link.getDelayThreshold());
        } catch (Exception e) {
            info.setDelayThreshold(-1);
        }
        info.setNumberOfTunnels(link.getNumberOfWaitingEgresses());
        return info;
    }

    private TunnelInfo toTunnelInfo(TunnelCliSupport.EgressLocationWrap wrap) {
        WaitingEgress egress = wrap.getWaitingEgress();
        TunnelInfo info = new TunnelInfo();
        info.setLocationId(wrap.getLocationId());
        info.setEgressId(egress.getKey());
        info.setDescriptiveName(egress.getDescriptiveName());
        info.setHostname(egress.getHostname());
        info.setPort(egress.getPort());
        info.setType(egress.getType());
        info.setSubtype(egress.getSubtype());
        info.setStreamingProtocol(egress.getStreamingProtocol());
        info.setUriPath(egress.getUriPath());
        info.setEgressActive(!egress.destinationNeedVerification());
        return info;
    }

    private TunnelType parseTunnelType(String type) {
        if (type == null) {
            return TunnelType.TUNNEL_TYPE_RAW;
        }
        // Matching ignores case, so "HTTP" and "http" both give TUNNEL_TYPE_HTTP. raw_tcp,
        // raw_udp, raw and anything unrecognised all give TUNNEL_TYPE_RAW.
        switch (type.toLowerCase()) {
            case "http":
                return TunnelType.TUNNEL_TYPE_HTTP;
            case "https":
                return TunnelType.TUNNEL_TYPE_HTTPS;
            case "raw_tcp":
            case "raw_udp":
            case "raw":
            default:
                return TunnelType.TUNNEL_TYPE_RAW;
        }
    }
}
