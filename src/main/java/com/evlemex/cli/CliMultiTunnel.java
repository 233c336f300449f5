/*
 * Exposes CLI commands under the "multiTunnel" group for managing waiting egresses across all
 * tunnel links held by a MultiTunnelLinkManager. Commands either take positional arguments and
 * return a string, or are interactive, using list choosers and question helpers to pick links,
 * tunnels and values from the user. Each operation resolves a location id to its TunnelManager
 * through the link manager and reports "location not found" when none exists. Creation paths all
 * end in the nine-argument createWaitingEgress, which returns a WaitingEgressWrapper holding the
 * new egress (or none) plus the text to print.
 */
package com.evlemex.cli;

import com.evlemex.cliterminal.utils.CliHelper;
import com.evlemex.cliterminal.utils.ReadHelper;
import com.evlemex.cliterminal.utils.interactive.DefaultCliInfoFormatter;
import com.evlemex.cliterminal.utils.interactive.InteractiveChooser;
import com.evlemex.cliterminal.utils.interactive.InteractiveListChooser;
import com.evlemex.cliterminal.utils.interactive.ListOfQuestionsHelper;
import com.evlemex.cloud.tunnel.v1.TunnelType;
import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.tunnel.WaitingEgress;
import com.evlemex.tunnel.edge.EdgeTunnelExposed;
import com.evlemex.tunnel.edge.EdgeTunnelManager;
import com.evlemex.tunnel.edge.TunnelManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.NotNull;

public class CliMultiTunnel {
    /**
     * Command registry for this group; filled in init() and handed to the shared command handle by
     * the constructor.
     */
    private final CliHelper tunnel;
    /**
     * Source of every TunnelLink and the per-location TunnelManager lookups used by all commands.
     */
    private MultiTunnelLinkManager multiLinkManager;
    /**
     * Shared helper for formatters, id generation, error text and list/statistics rendering.
     */
    private TunnelCliSupport tunnelCliSupport = new TunnelCliSupport();

    /**
     * init() must run before getCommands() is read, otherwise the command handle would receive an
     * empty set.
     */
    public CliMultiTunnel(MultiTunnelLinkManager multiLinkManager, CliCommandHandle cliHandleWithModule) {
        this.multiLinkManager = multiLinkManager;
        tunnel = new CliHelper("multiTunnel");
        init();
        cliHandleWithModule.addCommands(tunnel.getCommands());
    }

    private void init() {
        // The number passed to add matches the count of argument names listed before the trailing
        // description, so createHTTPTunnel is registered for 5 and 6 arguments; the sixth is the
        // optional UriPath that createWaitingEgress checks for.
        tunnel.add("createHTTPTunnel", 5, this::createHTTPWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new TCP/HTTP waiting egress"));
        tunnel.add("createHTTPTunnel", 6, this::createHTTPWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "UriPath", "Create a new TCP/HTTP waiting egress"));

        tunnel.add("createHTTPSTunnel", 5, this::createHTTPSWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new TCP/HTTPS waiting egress"));
        tunnel.add("createHTTPSTunnel", 6, this::createHTTPSWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "UriPath", "Create a new TCP/HTTPS waiting egress"));
        // Raw TCP and raw UDP are registered only with 5 arguments, so no UriPath can be given for
        // them from the command line.
        tunnel.add("createRawTcpTunnel", 5, this::createRawTcpWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new TCP/RAW waiting egress"));

        tunnel.add("createRawUdpTunnel", 5, this::createRawUdpWaitingEgress, Arrays.asList("hostname", "port", "subType", "description", "locationId", "Create a new UDP/RAW waiting egress with specific egressId"));

        // Argument order here is key, UriPath, locationId, which setWaitingEgressUriPath reorders
        // before calling setUriPath.
        tunnel.add("setUriPath", 3, this::setWaitingEgressUriPath, Arrays.asList("key", "UriPath", "locationId", "Set Uri Path for a waiting egress"));
        tunnel.add("change", 0, this::change, Arrays.asList("(Limited. Missing implementation in the cloud) Modify tunnel"));
        tunnel.add("listActives", 1, this::listActivesWithRemoteIngress, Arrays.asList("LocationId", "List all active tunnels with remote ingress"));
        tunnel.add("listTunnels", this::listWaitingEgresses, "List all waiting egresses");
        tunnel.add("copyFriendlyList", this::listWaitingEgressesCopy, "List all waiting egresses");
        // Registered twice under one name: with 2 arguments it removes one egress by key and
        // location; with 0 it opens the interactive multi-select removal.
        tunnel.add("removeTunnel", 2, this::removeWaitingEgressCli, Arrays.asList("key", "LocationId", "Remove waiting egress"));
        tunnel.add("removeTunnel", 0, this::removeWaitingEgressCliMulti, Arrays.asList("key", "LocationId", "Remove waiting egress"));
        tunnel.add("printStatistics", 1, this::printStatistics, Arrays.asList("LocationId", "Print all tunnel statistics by user and location"));
        // Interactive creation that picks a link and asks for every value, unlike the positional
        // create commands.
        tunnel.add("add", 0, this::addTunnelToLink, Collections.singletonList("Add a tunnel to a link!"));
        tunnel.add("forceUpdate", 0, this::forceUpdate, Collections.singletonList("Force update to cloud!"));

    }


    /**
     * Lets the user pick any number of links and asks each one's manager to push its state to the
     * cloud; only managers that implement EdgeTunnelExposed can do this, the rest get a message
     * instead.
     */
    private void forceUpdate(Reader reader, PrintWriter printWriter, List<String> command, List<String> args) {
        List<TunnelLink> linksToChooseFrom = multiLinkManager.getAllTunnelLinks();
        // The chooser flag is false here and in the multi-remove command, which both loop over
        // every chosen entry, whereas the commands passing true use only the first.
        InteractiveListChooser<TunnelLink> listChooser = new InteractiveListChooser<>(tunnelCliSupport.createTunnelLinkFormatter(), reader, printWriter, linksToChooseFrom, false);
        List<TunnelLink> chosenLinks = listChooser.askUserToChoose("Choose a link to modify");
        if (chosenLinks.isEmpty()) {
            printWriter.println("No locations found!");
            return;
        }

        for (TunnelLink tunnelLink : chosenLinks) {
            TunnelManager tunnelManager = tunnelLink.getTunnelManager();
            // A null manager also fails this instanceof test and so ends up in the "does not
            // support" branch rather than throwing.
            if (tunnelManager instanceof EdgeTunnelExposed) {
                printWriter.println("Forced update tunnels for ID: " + tunnelLink.getLocationId() + " Name: " + tunnelLink.getLocationName());
                ((EdgeTunnelExposed)tunnelManager).forceUpdateCloud(printWriter);
            } else {
                printWriter.println("The tunnelManager does not support force update");
            }
        }
        printWriter.flush();
    }

    /**
     * Lists every waiting egress across all links, lets the user mark several, shows them again
     * and removes them only after an explicit yes.
     */
    private void removeWaitingEgressCliMulti(Reader reader, PrintWriter printWriter, List<String> command, List<String> args) {
        List<TunnelCliSupport.EgressLocationWrap> allTunnelsWithLocation = getAllTunnelsWithLocation();
        InteractiveListChooser<TunnelCliSupport.EgressLocationWrap> listChooser = new InteractiveListChooser<>(tunnelCliSupport.createEgressTunnelLinkWrapFormatter(), reader, printWriter, allTunnelsWithLocation, false);
        List<TunnelCliSupport.EgressLocationWrap> egressLocationWraps = listChooser.askUserToChoose("Which tunnels do you want to Remove?");
        if (egressLocationWraps.isEmpty()) {
            printWriter.println("No tunnels choosen! Not removing anything.");
            return;
        }

        printWriter.println("Remove the following tunnels?");
        printWriter.println(tunnelCliSupport.createEgressTunnelLinkWrapFormatter().toString(egressLocationWraps));

        // askForYesNoCancel returns an Optional; cancel arrives as empty and orElse(false) treats
        // it the same as no.
        Optional<Boolean> answer = new ReadHelper(reader, printWriter).askForYesNoCancel("Are you sure that you want to delete the above tunnels? ");
        if (answer.orElse(false)) {
            // Each entry is removed through the manager of its own location id, so one command can
            // remove tunnels from several locations.
            egressLocationWraps.forEach(egressLocationWrap -> removeWaitingEgress(egressLocationWrap.getLocationId(), egressLocationWrap.getWaitingEgress().getKey()));
        } else {
            printWriter.println("Cancel the remove. No tunnels removed.");
        }
    }

    /**
     * Picks a single tunnel and offers a menu of actions on it, removal or setting the UriPath;
     * only the first chosen entry is used.
     */
    private void change(Reader reader, PrintWriter printWriter, List<String> command, List<String> args) {
        List<TunnelCliSupport.EgressLocationWrap> allTunnelsWithLocation = getAllTunnelsWithLocation();
        InteractiveListChooser<TunnelCliSupport.EgressLocationWrap> listChooser = new InteractiveListChooser<>(tunnelCliSupport.createEgressTunnelLinkWrapFormatter(), reader, printWriter, allTunnelsWithLocation, true);
        List<TunnelCliSupport.EgressLocationWrap> egressLocationWraps = listChooser.askUserToChoose("Which tunnel do you want to change?");
        if (egressLocationWraps.isEmpty()) {
            printWriter.println("No tunnel found!");
            return;
        }
        TunnelCliSupport.EgressLocationWrap egressLocationWrap = egressLocationWraps.get(0);

        InteractiveChooser interactiveChooser = new InteractiveChooser(reader, printWriter);
        // The lambdas capture the chosen wrapper, so the action runs against the tunnel picked
        // above, not one chosen again later.
        interactiveChooser.add("Remove Egress!", () -> removeTunnel(egressLocationWrap, printWriter, reader));
        interactiveChooser.add("Set UriPath", () -> setUriPath(egressLocationWrap, printWriter, reader));
        interactiveChooser.chooseAndExecute("What action do you want to preform?");

    }

    @NotNull
    private List<TunnelCliSupport.EgressLocationWrap> getAllTunnelsWithLocation() {
        List<TunnelLink> allLinks = multiLinkManager.getAllTunnelLinks();
        return TunnelCliSupport.getAllTunnelsWithLocation(allLinks);
    }

    /**
     * Asks for a new path with the current one shown, then prints the result of the
     * string-returning setUriPath; returns true whether or not a path was entered.
     */
    private Boolean setUriPath(TunnelCliSupport.EgressLocationWrap egressLocationWrap, PrintWriter printWriter, Reader reader) {
        ReadHelper readHelper = new ReadHelper(reader, printWriter);
        Optional<String> newPath = readHelper.getStringWithConfirmation("Set new UriPath (current: " + egressLocationWrap.getWaitingEgress().getUriPath() + "):");
        if (newPath.isPresent()) {
            printWriter.print(setUriPath(egressLocationWrap.getLocationId(), egressLocationWrap.getWaitingEgress().getKey(), newPath.get()));
        } else {
            printWriter.println("No UriPath set!");
        }
        return true;
    }

    /**
     * Returns true only when the user confirmed and the removal message was printed; cancel or no
     * returns false.
     */
    private Boolean removeTunnel(TunnelCliSupport.EgressLocationWrap egressLocationWrap, PrintWriter printWriter, Reader reader) {
        Optional<Boolean> answer = new ReadHelper(reader, printWriter).askForYesNoCancel("Are you sure you want to remove locationId? " + egressLocationWrap.locationId + " " + egressLocationWrap.getWaitingEgress().getKey() + "?");
        if (answer.orElse(false)) {
            printWriter.print(removeWaitingEgress(egressLocationWrap.locationId, egressLocationWrap.getWaitingEgress().getKey()));
            return true;
        } else {
            printWriter.println("Canceled remove!");
            return false;
        }
    }

    /**
     * Interactive creation: choose one link, choose a tunnel type, answer the questions, then
     * build the same positional parameter list the CLI create commands use and pass it to
     * createWaitingEgress.
     */
    private void addTunnelToLink(Reader reader, PrintWriter out, List<String> command, List<String> args) {
        List<TunnelLink> linksToChooseFrom = multiLinkManager.getAllTunnelLinks();
        InteractiveListChooser<TunnelLink> listChooser = new InteractiveListChooser<>(tunnelCliSupport.createTunnelLinkFormatter(), reader, out, linksToChooseFrom, true);
        List<TunnelLink> chosenLinks = listChooser.askUserToChoose("Choose a link to modify");
        if (chosenLinks.isEmpty()) {
            out.println("Found no link!");
            out.flush();
            return;
        }
        TunnelLink linkHolder = chosenLinks.get(0);
        TunnelManager tunnelManager = linkHolder.getTunnelManager();
        // Checked here so a link without a manager is reported with its details before any
        // questions are asked.
        if (tunnelManager == null) {
            out.println("No tunnel manager found for tunnel link:");
            out.println(tunnelCliSupport.createTunnelLinkFormatter().toString(Collections.singletonList(linkHolder)));
            out.flush();
            return;
        }


        // These four labels are compared verbatim below; renaming one in this list without
        // changing the comparisons would silently map it to raw TCP.
        List<String> tunnelTypes = Arrays.asList("http", "https", "raw tcp", "raw udp");
        InteractiveListChooser<String> tunnelTypeChooser = new InteractiveListChooser<>(DefaultCliInfoFormatter.<String>getStringFormatter("Tunnel Type"), reader, out, tunnelTypes, true);
        List<String> chosenTunnelType = tunnelTypeChooser.askUserToChoose("Which tunnel type do you want.");
        if (chosenTunnelType.isEmpty()) {
            out.println("No tunnel type chosen. Cancel!");
            out.flush();
            return;
        }
        String choosen = chosenTunnelType.get(0);

        // Defaults cover "raw tcp"; "raw udp" only switches the protocol to udp and keeps the raw
        // type, while http and https keep tcp and change the type.
        TunnelType tunnelType = TunnelType.TUNNEL_TYPE_RAW;
        String streamingProtocol = "tcp";
        if (choosen.equals("raw udp")) {
            streamingProtocol = "udp";
        } else if (choosen.equals("http")) {
            tunnelType = TunnelType.TUNNEL_TYPE_HTTP;
        } else if (choosen.equals("https")) {
            tunnelType = TunnelType.TUNNEL_TYPE_HTTPS;
        }

        ListOfQuestionsHelper questions = new ListOfQuestionsHelper(out, reader);
        // Question order fixes answer positions: 0 hostname, 1 port, 2 subType, 3 description, and
        // 4 UriPath, which is asked only for HTTP and HTTPS.
        questions.addWithSuggestion("Hostname or ip", "It is only the hostname and no port!", false, "localhost", "127.0.0.1");
        if (TunnelType.TUNNEL_TYPE_HTTP.equals(tunnelType)) {
            questions.addIntegerWithSuggestion("Port", "Set port number!", true, 80, 443);
        } else if (TunnelType.TUNNEL_TYPE_HTTPS.equals(tunnelType)) {
            questions.addIntegerWithSuggestion("Port", "Set port number!", true, 443, 80);
        } else {
            questions.addIntegerWithSuggestion("Port", "Set port number!", false, 22, 2727);
        }
        questions.addWithSuggestion("SubType", "wireguard");
        // The description is run through unescapeUnicode after the answers are collected, so
        // escape sequences typed here become real characters.
        questions.addWithSuggestion("Description", "Use \\\\uXXXX for unicode characters, e.g. \\\\u2605 for ★", Collections.emptyList());
        if (TunnelType.TUNNEL_TYPE_HTTP.equals(tunnelType) || TunnelType.TUNNEL_TYPE_HTTPS.equals(tunnelType)) {
            questions.add("Add setUriPath",false, " Press enter if no UriPath");
        }

        questions.setAddConfirmationInTheEnd(true);
        List<String> answers = questions.ask();
        // Covers the user declining the final confirmation set just above; nothing is created in
        // that case.
        if (!questions.isOk()) {
            out.println("Canceling!");
            out.println();
            return;
        }
        // Builds params in the createWaitingEgress layout: the four answers, then the link's
        // location id at index 4, then the UriPath at index 5 if one was asked. Example: for raw
        // tcp the answers have 4 entries, so params has 5 and no path step runs; for http they
        // have 5, so params has 6.
        ArrayList<String> params = new ArrayList<>(answers.subList(0, 4));
        params.set(3, TunnelCliSupport.unescapeUnicode(params.get(3)));
        params.add(linkHolder.getLocationId());

        if (answers.size() > 4) {
            String uriPath = answers.get(4);
            params.add(uriPath);
        }

        try {
            WaitingEgressWrapper egressWrapper = createWaitingEgress(out, params, streamingProtocol, tunnelType);
            // A wrapper without an egress means the location lookup failed, and its text holds the
            // error.
            if (egressWrapper.getWaitingEgress() == null) {
                out.println("No egress created! ");
                out.println(egressWrapper.getCliResult());
                return;
            }
            out.println(egressWrapper.getCliResult());
            out.flush();
        } catch (SSLException e) {
            out.println("SSLException when trying to create WaitingEgress");
            out.flush();
        }
    }

    /**
     * Applies a UriPath to an egress just created; a null or whitespace-only path, such as an
     * empty answer to the optional question, is skipped with no output.
     */
    private void setUriPathOnEgress(PrintWriter out, TunnelManager tunnelManager, WaitingEgressWrapper egressWrapper, String uriPath) {
        if (uriPath != null && !uriPath.trim().isEmpty()) {

            boolean success = tunnelManager.setWaitingEgressUriPath(egressWrapper.getWaitingEgress().getKey(), uriPath);
            if (success) {
                out.println("Succeeded to set uripath to " + uriPath);
            } else {
                out.println("Failed to set uripath to " + uriPath);
            }
        }
    }

    /**
     * Expects the location id as the only argument and hands the possibly null manager to the
     * support class for rendering.
     */
    private String printStatistics(List<String> args) {
        String localLocationId = args.get(0);
        TunnelManager tunnelManager = multiLinkManager.getTunnelManager(localLocationId);
        return tunnelCliSupport.printStatistics(localLocationId, tunnelManager);
    }

    /**
     * The four positional create handlers differ only in protocol and tunnel type; each prints the
     * wrapper's message and reports an SSLException as text instead of throwing.
     */
    private void createHTTPWaitingEgress(Reader reader, PrintWriter out, List<String> command, List<String> args) {
        try {
            out.println(createWaitingEgress(out, args, "tcp", TunnelType.TUNNEL_TYPE_HTTP).getCliResult());
        } catch (SSLException e) {
            out.println("SSLException when trying to create WaitingEgress");
        }
    }

    private void createHTTPSWaitingEgress(Reader reader, PrintWriter out, List<String> command, List<String> args) {
        try {
            out.println(createWaitingEgress(out, args, "tcp", TunnelType.TUNNEL_TYPE_HTTPS).getCliResult());
        } catch (SSLException e) {
            out.println("SSLException when trying to create WaitingEgress");
        }
    }

    private void createRawTcpWaitingEgress(Reader reader, PrintWriter out, List<String> command, List<String> args) {
        try {
            out.println(createWaitingEgress(out, args, "tcp", TunnelType.TUNNEL_TYPE_RAW).getCliResult());
        } catch (SSLException e) {
            out.println("SSLException when trying to create WaitingEgress");
        }
    }

    private void createRawUdpWaitingEgress(Reader reader, PrintWriter out, List<String> command, List<String> args) {
        try {
            out.println(createWaitingEgress(out, args, "udp", TunnelType.TUNNEL_TYPE_RAW).getCliResult());
        } catch (SSLException e) {
            out.println("SSLException when trying to create WaitingEgress");
        }
    }

    /**
     * Public entry for creating a raw UDP egress without the CLI; a fresh id is generated and no
     * fingerprint or UriPath is set.
     */
    public WaitingEgressWrapper createRawUdpWaitingEgress(String hostname, int port, String subType, String descriptiveName, String localLocationId) throws SSLException {
        String egressId = tunnelCliSupport.createNewTunnelId();
        return createWaitingEgress("udp", TunnelType.TUNNEL_TYPE_RAW, egressId, hostname, port, subType, descriptiveName, null, localLocationId);
    }


    /**
     * Parses params positionally: hostname, port, subType, description, location id and optional
     * UriPath at index 5. A non-numeric port makes Integer.parseInt throw NumberFormatException.
     * Example: ["localhost","80","wireguard","web","loc1","/api"] has size 6, so the egress is
     * created and "/api" is then set on it.
     */
    private WaitingEgressWrapper createWaitingEgress(PrintWriter out, List<String> params, String streamingProtocol, TunnelType tunnelType) throws SSLException {
        String egressId = tunnelCliSupport.createNewTunnelId();
        String hostname = params.get(0);
        int port = Integer.parseInt(params.get(1));
        String subType = params.get(2);
        String descriptiveName = params.get(3);
        String localLocationId = params.get(4);
        if (params.size() > 5) {
            String uriPath = params.get(5);
            // Resolved separately because the UriPath is applied through the plain TunnelManager
            // after creation; a missing location returns the error before any egress is created.
            TunnelManager tunnelManager = multiLinkManager.getTunnelManager(localLocationId);
            if (tunnelManager == null) {
                return new WaitingEgressWrapper(tunnelCliSupport.createErrorLocationNotFound(localLocationId));
            }
            WaitingEgressWrapper egressWrapper = createWaitingEgress(streamingProtocol, tunnelType, egressId, hostname, port, subType, descriptiveName,null, localLocationId);
            setUriPathOnEgress(out, tunnelManager, egressWrapper, uriPath);
            return egressWrapper;
        } else {
            return createWaitingEgress(streamingProtocol, tunnelType, egressId, hostname, port, subType, descriptiveName, null, localLocationId);
        }
    }

    @NotNull
    private WaitingEgressWrapper createWaitingEgress(String streamingProtocol, TunnelType tunnelType, String egressId, String hostname, int port, String subType, String descriptiveName, String fingerprint, String localLocationId) throws SSLException {
        EdgeTunnelManager tunnelManager = (EdgeTunnelManager) multiLinkManager.getTunnelManager(localLocationId);
        if (tunnelManager == null) {
            return new WaitingEgressWrapper(tunnelCliSupport.createErrorLocationNotFound(localLocationId));
        }
        WaitingEgress waitingEgress = tunnelManager.createWaitingEgress(egressId, localLocationId, hostname, port, descriptiveName, streamingProtocol, tunnelType.name(), subType, "", fingerprint, null);
        // The success message echoes the generated TunnelId, which users need for later setUriPath
        // or removeTunnel commands.
        return new WaitingEgressWrapper(waitingEgress, "Created waiting egress with TunnelId " + egressId + " for host " + hostname + " port " + port + " of type " + tunnelType + " and subtype " + subType + " Name: " + descriptiveName + "\n");
    }

    private String setWaitingEgressUriPath(List<String> args) {
        String localLocationId = args.get(2);
        String waitingEgressId = args.get(0);
        String uriPath = args.get(1);

        return setUriPath(localLocationId, waitingEgressId, uriPath);
    }

    @NotNull
    private String setUriPath(String localLocationId, String waitingEgressId, String uriPath) {
        TunnelManager tunnelManager = multiLinkManager.getTunnelManager(localLocationId);
        if (tunnelManager == null) {
            return tunnelCliSupport.createErrorLocationNotFound(localLocationId);
        }

        boolean success = tunnelManager.setWaitingEgressUriPath(waitingEgressId, uriPath);
        if (success) {
            return "Set UriPath " + uriPath + " for WaitingEgress " + waitingEgressId + "\n";
        } else {
            return "Failed to setUriPath for WaitingEgress with id " + waitingEgressId + "\n";
        }
    }

    /**
     * Same lookup-and-render shape as listActivesWithRemoteIngress but uses the local-ingress
     * renderer.
     */
    private String listActivesWithLocalIngress(List<String> args) {
        String localLocationId = args.get(0);
        TunnelManager tunnelManager = multiLinkManager.getTunnelManager(localLocationId);
        return tunnelCliSupport.listActivesWithLocalIngressToString(localLocationId, tunnelManager);
    }

    private String listActivesWithRemoteIngress(List<String> args) {
        String localLocationId = args.get(0);
        TunnelManager tunnelManager = multiLinkManager.getTunnelManager(localLocationId);
        return tunnelCliSupport.localActiveWithRemoteToString(localLocationId, tunnelManager);
    }

    /**
     * Covers every link, so no location argument is needed; copyFriendlyList uses the same links
     * with a different renderer.
     */
    private String listWaitingEgresses() {
        List<TunnelLink> links = multiLinkManager.getAllTunnelLinks();
        return tunnelCliSupport.tunnelLinksToString(links);
    }

    private String listWaitingEgressesCopy() {
        List<TunnelLink> links = multiLinkManager.getAllTunnelLinks();
        return tunnelCliSupport.tunnelLinksToStringCliCopy(links);
    }

    /**
     * Arguments arrive as key then location id, matching the two-argument removeTunnel
     * registration.
     */
    private String removeWaitingEgressCli(List<String> args) {
        String localLocationId = args.get(1);
        String egressId = args.get(0);
        return removeWaitingEgress(localLocationId, egressId);
    }

    @NotNull
    private String removeWaitingEgress(String localLocationId, String egressId) {
        TunnelManager tunnelManager = multiLinkManager.getTunnelManager(localLocationId);
        if (tunnelManager == null) {
            return tunnelCliSupport.createErrorLocationNotFound(localLocationId);
        }

        tunnelManager.removeWaitingEgress(egressId);
        return "Removed Waiting Egress with key " + egressId + "\n";
    }

    /**
     * Carries the result of a creation attempt: the one-argument constructor leaves waitingEgress
     * null to signal failure, and callers check that before using the egress.
     */
    private static class WaitingEgressWrapper {
        WaitingEgress waitingEgress;
        String cliResult;

        public WaitingEgressWrapper(String cliResult) {
            this.cliResult = cliResult;
        }

        public WaitingEgressWrapper(WaitingEgress waitingEgress, String cliResult) {
            this.waitingEgress = waitingEgress;
            this.cliResult = cliResult;
        }

        public WaitingEgress getWaitingEgress() {
            return waitingEgress;
        }

        public String getCliResult() {
            return cliResult;
        }
    }
}
