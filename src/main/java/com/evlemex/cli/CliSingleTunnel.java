/*
 * Adds interactive and argument-driven commands that create, list, edit and remove waiting
 * egresses, force cloud updates and print statistics for the single link of a SingleManager. The
 * argument-driven creators and the interactive "add" flow all end in the nine-parameter
 * createWaitingEgress. That method reads the tunnel manager from the SingleManager, casts it to
 * EdgeTunnelManager and asks it to create the egress. Other commands call the TunnelManager
 * interface directly, and the list commands format through TunnelCliSupport. The location id
 * always comes from the manager's LinkHolder.
 */
package com.evlemex.cli;

import com.evlemex.cliterminal.utils.CliHelper;
import com.evlemex.cliterminal.utils.interactive.DefaultCliInfoFormatter;
import com.evlemex.cliterminal.utils.interactive.InteractiveListChooser;
import com.evlemex.cliterminal.utils.interactive.ListOfQuestionsHelper;
import com.evlemex.cloud.tunnel.v1.TunnelType;
import com.evlemex.manager.SingleManager;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.tunnel.edge.EdgeTunnelExposed;
import com.evlemex.tunnel.edge.EdgeTunnelManager;
import com.evlemex.tunnel.edge.TunnelManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.NotNull;

public class CliSingleTunnel {

    private final CliHelper tunnel;
    private SingleManager singleManager;
    /**
     * Shared helper for formatting, id generation, statistics and error text; it is created once
     * per instance and reused by every command.
     */
    private TunnelCliSupport tunnelCliSupport = new TunnelCliSupport();

    public CliSingleTunnel(SingleManager singleManager, CliCommandHandle cliHandleWithModule) {

        this.singleManager = singleManager;
        tunnel = new CliHelper("singleTunnel");

        // Commands must be registered before the constructor hands them to cliHandleWithModule, or
        // the handle would receive an incomplete set.
        init();

        cliHandleWithModule.addCommands(tunnel.getCommands());
    }

    private void init() {
        // Each list ends with its help text after the argument names. The handlers read only
        // positions 0 to 3 (hostname, port, subType, description) and take the location id from
        // the link holder, not from a fifth argument.
        tunnel.add("createHTTPTunnel", 4, this::createHTTPWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new TCP/HTTP waiting egress"));
        tunnel.add("createHTTPSTunnel", 4, this::createHTTPSWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new TCP/HTTPS waiting egress"));
        tunnel.add("createRawTcpTunnel", 4, this::createRawTcpWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new TCP/RAW waiting egress"));
        tunnel.add("createRawUdpTunnel", 4, this::createRawUdpWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new UDP/RAW waiting egress with specific egressId"));
        // The handler uses args 0 and 1 only; the location is resolved through getLocationId.
        tunnel.add("setUriPath", 2, this::setWaitingEgressUriPath, Arrays.asList("waitingEgressId","UriPath", "locationId","Set Uri Path for a waiting egress"));
        tunnel.add("listActives", 0, this::listActivesWithRemoteIngress, Arrays.asList("LocationId", "List all active tunnels with remote ingress"));
        tunnel.add("listTunnels",this::listWaitingEgresses, "List all tunnels");
        tunnel.add("removeTunnel", 1, this::removeWaitingEgress, Arrays.asList("egressId", "Remove Egress"));
        tunnel.add("printStatistics", this::printStatistics, "Print all tunnel statistics by user and location");
        tunnel.add("add", 0, this::addTunnelToLink, Collections.singletonList("Add a tunnel to a link!"));
        tunnel.add("forceUpdate", 0, this::forceUpdate, Collections.singletonList("Force update to cloud!"));
    }


    /**
     * A force update only works when the manager also implements EdgeTunnelExposed; any other
     * manager gets a message instead.
     */
    private void forceUpdate(Reader reader, PrintWriter printWriter, List<String> command, List<String> args) {
        final TunnelManager tunnelManager = singleManager.getTunnelManager();
        if (tunnelManager instanceof EdgeTunnelExposed) {
            printWriter.println("Forced update tunnels for " + singleManager.getLinkHolder().getLocationName());
            ((EdgeTunnelExposed) tunnelManager).forceUpdateCloud(printWriter);
        } else {
            printWriter.println("The tunnelManager does not support force update");
        }
        // Flushing here makes sure the message appears whichever branch ran.
        printWriter.flush();
    }

    private void addTunnelToLink(Reader reader, PrintWriter out, List<String> command, List<String> args) {

        // Let the user pick a link
        List<TunnelLink> linksToChooseFrom = Collections.singletonList((TunnelLink) singleManager.getLinkHolder());

        // The chooser gets a list of exactly one link, the manager's LinkHolder cast to
        // TunnelLink.
        final InteractiveListChooser<TunnelLink> listChooser = new InteractiveListChooser<>(tunnelCliSupport.createTunnelLinkFormatter(),
                reader,
                out,
                linksToChooseFrom,
                true);

        final List<TunnelLink> chosenLinks = listChooser.askUserToChoose("Choose a link to modify");
        // An empty choice means the user picked nothing, so the flow stops before touching a
        // tunnel manager.
        if (chosenLinks.isEmpty()) {
            out.println("Found no link!");
            out.flush();
            return;
        }

        final TunnelLink linkHolder = chosenLinks.get(0);
        // The manager is read from the chosen link itself, and the whole link is printed when it
        // is missing so the user can see which one failed.
        final TunnelManager tunnelManager = linkHolder.getTunnelManager();
        if (tunnelManager == null) {
            out.println("No tunnel manager found for tunnel link:");
            out.println(tunnelCliSupport.createTunnelLinkFormatter().toString(Collections.singletonList(linkHolder)));
            out.flush();
            return;
        }

        // Now ask user for protocol (or tunnel type)
        List<String> tunnelTypes = Arrays.asList("http", "https", "raw tcp", "raw udp");
        InteractiveListChooser<String> tunnelTypeChooser = new InteractiveListChooser<>(DefaultCliInfoFormatter.getStringFormatter("Tunnel Type"),
                reader, out, tunnelTypes, true);
        final List<String> chosenTunnelType = tunnelTypeChooser.askUserToChoose("Which tunnel type do you want.");

        if (chosenTunnelType.isEmpty()) {
            out.println("No tunnel type chosen. Cancel!");
            out.flush();
            return;
        }
        final String choosen = chosenTunnelType.get(0);

        // Raw over tcp is the default, so "raw tcp" needs no branch. For example, "raw udp"
        // changes only the protocol to udp, while "https" keeps tcp and sets TUNNEL_TYPE_HTTPS.
        TunnelType tunnelType = TunnelType.TUNNEL_TYPE_RAW;
        String streamingProtocol = "tcp";
        if (choosen.equals("raw udp")) {
            streamingProtocol = "udp";
        } else if (choosen.equals("http")) {
            tunnelType = TunnelType.TUNNEL_TYPE_HTTP;
        } else if (choosen.equals("https")) {
            tunnelType = TunnelType.TUNNEL_TYPE_HTTPS;
        }



        // Now ask user for hostname, port, subType and description
        ListOfQuestionsHelper questions = new ListOfQuestionsHelper(out, reader);
        questions.addWithSuggestion("Hostname!", "localhost", "127.0.0.1");
        questions.addIntegerWithSuggestion("Port", 80, 443);
        questions.addWithSuggestion("SubType", "wireguard");
        // The prompt tells the user to type backslash-u escapes; the answer is unescaped below
        // before use.
        questions.addWithSuggestion("Description", "Use \\\\uXXXX " +
                "for unicode characters, e.g. \\\\u2605 for \u2605", Collections.emptyList());
        questions.setAddConfirmationInTheEnd(true);
        final List<String> answers = questions.ask();
        // If the user declines the final confirmation, nothing is created.
        if (!questions.isOk()) {
            out.println("Canceling!");
            out.println();
            return;
        }

        final ArrayList<String> params = new ArrayList<>(answers);
        // Index 3 is the description, the fourth question asked above, so only that answer is
        // unescaped.
        params.set(3, TunnelCliSupport.unescapeUnicode(params.get(3)));
        // Last we add linkHolder.getLocationId()
        params.add(linkHolder.getLocationId());

        try {
            // This creation path builds a new egress id and reads the location from the link
            // holder again.
            out.println(createWaitingEgress(params, streamingProtocol, tunnelType));
            out.flush();
        } catch (SSLException e) {
            out.println("SSLException when trying to create WaitingEgress");
            out.flush();
        }

    }

    /**
     * A missing link holder yields a null location id rather than an exception here, unlike
     * getLocationId.
     */
    private String printStatistics() {
        final TunnelManager tunnelManager = singleManager.getTunnelManager();
        LinkHolder linkHolder = singleManager.getLinkHolder();
        String locationId = null;
        if (linkHolder != null) {
            locationId = linkHolder.getLocationId();
        }
        return tunnelCliSupport.printStatistics(locationId, tunnelManager);
    }

    /**
     * The four wrappers differ only in protocol and tunnel type. Each turns an SSLException into a
     * message so the command returns text instead of failing.
     */
    private String createHTTPWaitingEgress(List<String> args) {
        try {
            return createWaitingEgress(args, "tcp", TunnelType.TUNNEL_TYPE_HTTP);
        } catch (SSLException e) {
            return "SSLException when trying to create WaitingEgress\n";
        }
    }

    private String createHTTPSWaitingEgress(List<String> args) {
        try {
            return createWaitingEgress(args, "tcp", TunnelType.TUNNEL_TYPE_HTTPS);
        } catch (SSLException e) {
            return "SSLException when trying to create WaitingEgress\n";
        }
    }

    private String createRawTcpWaitingEgress(List<String> args) {
        try {
            return createWaitingEgress(args, "tcp", TunnelType.TUNNEL_TYPE_RAW);
        } catch (SSLException e) {
            return "SSLException when trying to create WaitingEgress\n";
        }
    }

    private String createRawUdpWaitingEgress(List<String> args) {
        try {
            return createWaitingEgress(args, "udp", TunnelType.TUNNEL_TYPE_RAW);
        } catch (SSLException e) {
            return "SSLException when trying to create WaitingEgress\n";
        }
    }

    /**
     * This public variant takes typed values, generates the egress id and passes no fingerprint;
     * an SSLException reaches the caller.
     */
    public String createRawUdpWaitingEgress(String hostname, int port, String subType,String descriptiveName, String localLocationId) throws SSLException {
        String egressId = tunnelCliSupport.createNewTunnelId();
        return createWaitingEgress("udp", TunnelType.TUNNEL_TYPE_RAW, egressId, hostname, port, subType, descriptiveName, null, localLocationId);
    }

    private String createHTTPSWaitingEgressAndPin(List<String> args) {
        String egressId;
        if (args.size()>5) {
            egressId = args.get(5);
        } else {
            egressId = tunnelCliSupport.createNewTunnelId();
        }
        try {
            return createWaitingEgress("tcp", TunnelType.TUNNEL_TYPE_HTTPS, egressId, args.get(0), Integer.parseInt(args.get(1)), args.get(2), args.get(3), args.get(4), args.get(5));
        } catch (SSLException e) {
            return "SSLException when trying to create WaitingEgress\n";
        }
    }

    private String createWaitingEgress(List<String> args, String streamingProtocol, TunnelType tunnelType) throws SSLException {
        String egressId = tunnelCliSupport.createNewTunnelId();
        // The port is parsed from text, so a non-numeric argument throws NumberFormatException
        // from Integer.parseInt.
        return createWaitingEgress(streamingProtocol, tunnelType, egressId, args.get(0), Integer.parseInt(args.get(1)), args.get(2), args.get(3), null, getLocationId());
    }

    @NotNull
    private String createWaitingEgress(String streamingProtocol, TunnelType tunnelType, String egressId, String hostname, int port, String subType, String descriptiveName, String fingerprint, String localLocationId) throws SSLException {
        // The cast runs before the null check: a null manager reaches the error branch, while a
        // manager of another type fails the cast.
        EdgeTunnelManager tunnelManager = (EdgeTunnelManager) singleManager.getTunnelManager();
        if (tunnelManager == null) {
            return tunnelCliSupport.createErrorLocationNotFound(localLocationId);
        }
        // The type is passed as the enum constant name, for example "TUNNEL_TYPE_HTTP".
        tunnelManager.createWaitingEgress(egressId, localLocationId, hostname, port, descriptiveName, streamingProtocol, tunnelType.name(), subType, "", fingerprint, null);
        return "Created waiting egress with TunnelId " + egressId + " for host " + hostname + " port " + port + " of type " + tunnelType + " and subtype " + subType + " Name: " + descriptiveName + "\n";
    }


    private String setWaitingEgressUriPath(List<String> args) {
        String localLocationId = getLocationId();
        TunnelManager tunnelManager = singleManager.getTunnelManager();
        if (tunnelManager == null) {
            return tunnelCliSupport.createErrorLocationNotFound(localLocationId);
        }
        // The manager reports whether the update was applied, and that choice decides which
        // message comes back.
        boolean success = tunnelManager.setWaitingEgressUriPath(args.get(0), args.get(1));
        if (success)
            return "Set UriPath " + args.get(1) + " for WaitingEgress " + args.get(0) + "\n";
        else
            return "Failed to setUriPath for WaitingEgress with id " + args.get(0) + "\n";
    }

    /**
     * This reads the link holder without a null check, so every command that uses it needs a link
     * holder to be present.
     */
    private String getLocationId() {
        return singleManager.getLinkHolder().getLocationId();
    }

    private String listActivesWithRemoteIngress(List<String> args) {
        TunnelManager tunnelManager = singleManager.getTunnelManager();
        return tunnelCliSupport.localActiveWithRemoteToString(getLocationId(), tunnelManager);
    }

    /**
     * The listing covers only the single link of this manager.
     */
    private String listWaitingEgresses() {
        final List<TunnelLink> links = Collections.singletonList((TunnelLink) singleManager.getLinkHolder());
        return tunnelCliSupport.tunnelLinksToString(links);
    }

    private String removeWaitingEgress(List<String> args) {
        String localLocationId = getLocationId();
        TunnelManager tunnelManager = singleManager.getTunnelManager();
        if (tunnelManager == null) {
            return tunnelCliSupport.createErrorLocationNotFound(localLocationId);
        }
        // The success message is returned without checking any result from removeWaitingEgress.
        tunnelManager.removeWaitingEgress(args.get(0));
        return "Removed Waiting Egress with key " + args.get(0) + "\n";
    }
}
