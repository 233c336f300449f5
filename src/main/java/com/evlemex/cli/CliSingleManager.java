/*
 * Adds a "status" command to the shared command handler; when run, it reports the session's single
 * link and whether snitch is on. The constructor keeps the manager and handler, builds a
 * CliHelper, calls init to register the command, and then passes the helper's commands to the
 * handler. The status text renders the one LinkHolder through the same column layout that
 * createTunnelLinkFormatter builds.
 */
package com.evlemex.cli;

import com.evlemex.cliterminal.utils.CliHelper;
import com.evlemex.cliterminal.utils.interactive.CliInfoFormatter;
import com.evlemex.manager.SingleManager;
import com.evlemex.manager.conf.LinkHolder;

import java.util.Collections;
import java.util.List;

public class CliSingleManager {

    private final CliHelper singleManager;
    private SingleManager manager;
    private CliCommandHandle handle;

    public CliSingleManager(SingleManager manager, CliCommandHandle handle) {
        this.manager = manager;
        this.handle = handle;
        singleManager = new CliHelper("singleManager");
        // init must run before getCommands below, or the handler would receive the helper's
        // commands without "status".
        init();

        handle.addCommands(singleManager.getCommands());

    }

    public void init() {
        singleManager.add("status", this::showStatus, "Show main session status!");
    }

    private String showStatus() {

        // The manager holds one link, so it is wrapped in a one-element list to fit the
        // formatter's list-based toString.
        final List<LinkHolder> linkHolder = Collections.singletonList(manager.getLinkHolder());
        final CliInfoFormatter<LinkHolder> tunnelLinkFormatter = createTunnelLinkFormatter();
        StringBuilder builder = new StringBuilder();
        builder.append("Main session status:").append("\n");
        builder.append(tunnelLinkFormatter.toString(linkHolder));
        builder.append("Snitch is activated: ").append(manager.isSnitchActivated()).append("\n");
        return builder.toString();

    }

    static CliInfoFormatter<LinkHolder> createTunnelLinkFormatter() {
        CliInfoFormatter<LinkHolder> formatter = new CliInfoFormatter<>();
        formatter.add("LocationId", LinkHolder::getLocationId);
        formatter.sortOn(0);
        formatter.add("Location Name", LinkHolder::getLocationName);
        formatter.add("Location did", LinkHolder::getDid);
        formatter.addBoolean("Peered", LinkHolder::isPeered);
        formatter.addBoolean("Connected", LinkHolder::isConnected);
        return formatter;
    }



}
