/*
 * Turns tunnel state into CLI text. It builds column formatters for tunnel links and waiting
 * egresses, and flattens the egresses of many links into location-tagged rows. It also renders
 * traffic statistics and active-tunnel tables as plain strings. Every rendering method given a
 * null tunnel manager returns the text from createErrorLocationNotFound instead of output. It also
 * mints tunnel ids and expands backslash-u escapes, and keeps no instance state between calls.
 */
package com.evlemex.cli;

import com.evlemex.cliterminal.utils.interactive.CliInfoFormatter;
import com.evlemex.cloud.tunnel.v1.TunnelType;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.tunnel.ChannelSwitch;
import com.evlemex.tunnel.Statistics;
import com.evlemex.tunnel.WaitingEgress;
import com.evlemex.tunnel.edge.EdgeTunnelManager;
import com.evlemex.tunnel.edge.TunnelManager;
import com.evlemex.tunnel.edge.UserTunnelStatistics;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.NotNull;

public class TunnelCliSupport {
    /**
     * Matches a backslash, a "u" and exactly four hex digits; a backslash-u followed by fewer hex
     * digits does not match and stays in the text unchanged.
     */
    private static final Pattern UNICODE_ESCAPE_PATTERN = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /**
     * The result is "tun-" plus a 36-character random UUID, 40 characters in all, the same as the
     * width of the TunnelId column in the active-tunnel tables below.
     */
    public String createNewTunnelId() {
        return "tun-" + UUID.randomUUID();
    }

    public static String unescapeUnicode(String input) {
        // Null, and any string without a backslash-u sequence, comes back as the same object
        // without running the matcher.
        if (input == null || !input.contains("\\u")) {
            return input;
        }

        Matcher matcher = UNICODE_ESCAPE_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // Four hex digits never exceed 0xFFFF, so the cast to char loses nothing; each escape
            // yields one UTF-16 unit, and a character outside the basic plane needs two
            // consecutive escapes.
            char ch = (char) Integer.parseInt(matcher.group(1), 16);
            // quoteReplacement is needed because appendReplacement reads '$' and backslash as
            // group syntax; an escape for 0024 decodes to '$', which would make the unquoted call
            // throw.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(ch)));
        }
        // Copies what follows the last escape: for x, backslash-u0041, y the loop writes xA and
        // this call adds the trailing y.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Registers the egress on the given manager and echoes its parameters as a confirmation line.
     * tunnelType must be non-null, since its name() is passed on. A null manager yields the
     * location-not-found text and registers nothing.
     */
    @NotNull
    private String createWaitingEgress(String streamingProtocol, TunnelType tunnelType, String egressId, String hostname, int port, String subType, String descriptiveName, String fingerprint,
                                       String localLocationId, EdgeTunnelManager tunnelManager) throws SSLException {
        if (tunnelManager == null) {
            return createErrorLocationNotFound(localLocationId);
        }

        tunnelManager.createWaitingEgress(egressId, localLocationId, hostname, port, descriptiveName, streamingProtocol, tunnelType.name(), subType, "", fingerprint);

        return "Created waiting egress with TunnelId " + egressId + " for host " + hostname + " port " + port + " of type " + tunnelType + " and subtype " + subType + " Name: " + descriptiveName + "\n";
    }

    @NotNull
    public String createErrorLocationNotFound(String localLocationId) {
        // Shared fallback for every method here that gets a null tunnel manager; the trailing
        // newline lets it be appended directly to other output.
        return "Did not find any tunnel manager for locationId " + localLocationId + "\n";
    }

    public CliInfoFormatter<TunnelLink> createTunnelLinkFormatter() {
        final CliInfoFormatter<TunnelLink> formatter = new CliInfoFormatter<>();

        formatter.add("LocationId", LinkHolder::getLocationId);
        // Index 0 is the LocationId column added just above, so rows are ordered by location id;
        // inserting a column before it would change which one is sorted.
        formatter.sortOn(0);
        formatter.add("Location Name", LinkHolder::getLocationName);
        formatter.add("Location did", LinkHolder::getDid);
        formatter.addBoolean("Peered", LinkHolder::isPeered);
        formatter.addBoolean("Connected", LinkHolder::isConnected);
        formatter.addNum("Tunnels", TunnelLink::getNumberOfWaitingEgresses);
        return formatter;
    }


    public CliInfoFormatter<WaitingEgress> createWaitingEgressFormatter(String locationId) {
        final CliInfoFormatter<WaitingEgress> formatter = new CliInfoFormatter<>();

        // Every row shows the same locationId passed in, so this formatter fits the egresses of
        // one location.
        formatter.add("LocationId", waitingEgress -> locationId);
        formatter.add("Key", WaitingEgress::getKey);
        formatter.add("Description", WaitingEgress::getDescriptiveName);
        formatter.add("Hostname", WaitingEgress::getHostname);
        formatter.addNum("Port", WaitingEgress::getPort);
        formatter.add("Type", WaitingEgress::getType);
        formatter.add("Subtype", WaitingEgress::getSubtype);
        formatter.add("Streaming protocol", WaitingEgress::getStreamingProtocol);
        formatter.add("URI Path", WaitingEgress::getUriPath);
        // True once the egress no longer needs destination verification.
        formatter.addBoolean("Is Egress Active", waitingEgress -> !waitingEgress.destinationNeedVerification());
        return formatter;
    }

    /**
     * Same columns as the single-location formatter, but the location comes from each wrapper, so
     * one table can mix egresses from several links; no sort is set, so rows keep list order.
     */
    public CliInfoFormatter<EgressLocationWrap> createEgressTunnelLinkWrapFormatter() {
        final CliInfoFormatter<EgressLocationWrap> formatter = new CliInfoFormatter<>();

        formatter.add("LocationId", EgressLocationWrap::getLocationId);

        formatter.add("Key", t -> t.getWaitingEgress().getKey());
        formatter.add("Description", t -> t.getWaitingEgress().getDescriptiveName());
        formatter.add("Hostname", t -> t.getWaitingEgress().getHostname());
        formatter.addNum("Port", t -> t.getWaitingEgress().getPort());
        formatter.add("Type", t -> t.getWaitingEgress().getType());
        formatter.add("Subtype", t -> t.getWaitingEgress().getSubtype());
        formatter.add("Streaming protocol", t -> t.getWaitingEgress().getStreamingProtocol());
        formatter.add("URI Path", t -> t.getWaitingEgress().getUriPath());

        formatter.addBoolean("Is Egress Active", waitingEgress -> !waitingEgress.getWaitingEgress().destinationNeedVerification());
        return formatter;
    }

    /**
     * Same data as createEgressTunnelLinkWrapFormatter, with host, port and subtype moved to the
     * front of each row.
     */
    public CliInfoFormatter<EgressLocationWrap> createEgressTunnelLinkWrapFormatterCopyFriendly() {
        final CliInfoFormatter<EgressLocationWrap> formatter = new CliInfoFormatter<>();

        formatter.add("Hostname", t -> t.getWaitingEgress().getHostname());
        formatter.addNum("Port", t -> t.getWaitingEgress().getPort());
        formatter.add("Subtype", t -> t.getWaitingEgress().getSubtype());

        formatter.add("Description", t -> t.getWaitingEgress().getDescriptiveName());
        formatter.add("LocationId", EgressLocationWrap::getLocationId);
        formatter.add("URI Path", t -> t.getWaitingEgress().getUriPath());
        formatter.add("Type", t -> t.getWaitingEgress().getType());
        formatter.add("Streaming protocol", t -> t.getWaitingEgress().getStreamingProtocol());
        formatter.add("Key", t -> t.getWaitingEgress().getKey());

        formatter.addBoolean("Is Egress Active", waitingEgress -> !waitingEgress.getWaitingEgress().destinationNeedVerification());
        return formatter;
    }


    /**
     * Prints one block per user and one line per stored location, adding that location's
     * open-connection counters to the stored ones; an empty statistics list gives an empty string.
     */
    @NotNull
    public String printStatistics(String localLocationId, TunnelManager tunnelManager) {
        if (tunnelManager == null) {
            return createErrorLocationNotFound(localLocationId);
        }
        final StringBuilder stringBuilder = new StringBuilder();

        final List<UserTunnelStatistics> tunnelStatistics = tunnelManager.getStatistics();

        for (UserTunnelStatistics userTunnelStatistics : tunnelStatistics) {
            final String userId = userTunnelStatistics.getUserId();
            stringBuilder.append("UserId : ").append(userId).append("\n");
            Map<String, Statistics> locationStats = userTunnelStatistics.getStats();
            // Looked up by the same location keys as the stored stats, so a location that appears
            // only here is not printed.
            Map<String, Statistics> openConnections = tunnelManager.getOpenConnectionsStatistics(userId);

            for (Map.Entry<String, Statistics> statsEntry : locationStats.entrySet()) {
                // Null means no open-connection entry, and 0 is added instead; e.g. stored bytes
                // to egress 1000 plus open 250 prints 1250.
                Statistics statistics = openConnections.get(statsEntry.getKey());
                stringBuilder.append("LocationId ").append(statsEntry.getKey())
                        .append(": Bytes to egress: ").append(statsEntry.getValue().getBytesToEgress() + (statistics != null ? statistics.getBytesToEgress() : 0L))
                        .append(". Bytes to ingress: ").append(statsEntry.getValue().getBytesToIngress() + (statistics != null ? statistics.getBytesToIngress() : 0L))
                        .append("\n");
            }
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }


    /**
     * Pairs a waiting egress with the location id of the link it was listed from, so a flattened
     * list still knows each row's origin.
     */
    public static class EgressLocationWrap {
        WaitingEgress waitingEgress;
        String locationId;
        public EgressLocationWrap(WaitingEgress waitingEgress, String locationId) {
            this.waitingEgress = waitingEgress;
            this.locationId = locationId;
        }

        public WaitingEgress getWaitingEgress() {
            return waitingEgress;
        }
        public String getLocationId() {
            return locationId;
        }
    }

    /**
     * Renders the waiting egresses of all given links as one table; tunnelLinksToStringCliCopy
     * differs only in its column order.
     */
    @NotNull
    public String tunnelLinksToString(List<TunnelLink> links) {
        StringBuilder builder = new StringBuilder();
        boolean headers = true;
        CliInfoFormatter<EgressLocationWrap> waitingEgressFormatter = createEgressTunnelLinkWrapFormatter();
        List<EgressLocationWrap> list = getAllTunnelsWithLocation(links);

        builder.append(waitingEgressFormatter.toString(list, headers, false));
        return builder.toString();
    }

    @NotNull
    public String tunnelLinksToStringCliCopy(List<TunnelLink> links) {
        StringBuilder builder = new StringBuilder();
        boolean headers = true;
        CliInfoFormatter<EgressLocationWrap> waitingEgressFormatter = createEgressTunnelLinkWrapFormatterCopyFriendly();
        List<EgressLocationWrap> list = getAllTunnelsWithLocation(links);

        builder.append(waitingEgressFormatter.toString(list, headers, false));
        return builder.toString();
    }

    /**
     * Skips links without a tunnel manager. The rest contribute their waiting egresses in link
     * order, then in listWaitingEgresses order, each tagged with its link's location id. An empty
     * list gives an empty result.
     */
    @NotNull
    public static List<EgressLocationWrap> getAllTunnelsWithLocation(List<TunnelLink> links) {
        return links.stream()
                .filter(tunnelLink -> Objects.nonNull(tunnelLink.getTunnelManager()))
                .flatMap(tunnelLink -> tunnelLink.getTunnelManager().listWaitingEgresses().stream()
                        .map(waitingEgress -> new EgressLocationWrap(waitingEgress, tunnelLink.getLocationId()))).collect(Collectors.toList());
    }

    @NotNull
    public String localActiveWithRemoteToString(String localLocationId, TunnelManager tunnelManager) {
        if (tunnelManager == null) {
            return createErrorLocationNotFound(localLocationId);
        }

        // Left-aligned columns, 40 wide for the tunnel id and 20 for the other two; longer values
        // are not cut and push the later columns right.
        String format = "%-40s : %-20s %-20s\n";
        final StringBuilder buf = new StringBuilder();
        buf.append("\nActive tunnels with remote ingress\n");
        buf.append(String.format(format, "TunnelId", "TunnelEgressId", "TunnelIngressId"));

        // Header and rows share one format so the columns line up; with no active tunnels only the
        // heading and header row remain.
        for (ChannelSwitch channelSwitch : tunnelManager.listActivesWithRemoteIngress()) {
            buf.append(String.format(format, channelSwitch.getTunnelId(), channelSwitch.getTunnelEgressId(), channelSwitch.getTunnelIngressId()));
        }

        return buf.toString();
    }

    /**
     * Same table as localActiveWithRemoteToString, built from listActivesWithLocalIngress under
     * its own heading.
     */
    @NotNull
    public String listActivesWithLocalIngressToString(String localLocationId, TunnelManager tunnelManager) {
        if (tunnelManager == null) {
            return createErrorLocationNotFound(localLocationId);
        }

        String format = "%-40s : %-20s %-20s\n";
        final StringBuilder buf = new StringBuilder();
        buf.append("\nActive tunnels with local ingress\n");
        buf.append(String.format(format, "TunnelId", "TunnelEgressId", "TunnelIngressId"));

        for (ChannelSwitch channelSwitch : tunnelManager.listActivesWithLocalIngress()) {
            buf.append(String.format(format, channelSwitch.getTunnelId(), channelSwitch.getTunnelEgressId(), channelSwitch.getTunnelIngressId()));
        }

        return buf.toString();
    }


}
