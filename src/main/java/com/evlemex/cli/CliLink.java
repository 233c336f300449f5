/*
 * Registers the link module's create, list and remove commands with the shared command handle when
 * constructed, and carries each out against the multi link manager. create and list return text
 * that the zero-argument command wrapper prints as is, which is why their strings end in a
 * newline. remove is interactive: it shows the links as a numbered single-choice table and asks
 * for confirmation. It then shuts the chosen link down and removes it from the manager.
 */
package com.evlemex.cli;

import com.evlemex.cliterminal.utils.CliHelper;
import com.evlemex.cliterminal.utils.ReadHelper;
import com.evlemex.cliterminal.utils.interactive.InteractiveListChooser;
import com.evlemex.manager.MultiLinkManager;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.util.BooleanConverter;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

/**
 * The "link" CLI module: create, list and remove the links of the multi manager.
 */
public class CliLink {
    private final CliHelper link;
    private final MultiLinkManager multiLinkManager;

    public CliLink(MultiLinkManager multiLinkManager, CliCommandHandle cliHandleWithModule) {
        this.multiLinkManager = multiLinkManager;
        link = new CliHelper("link");
        link.add("create", this::createLink, "Create a new link and peer it");
        link.add("list", this::listLinks, "List the links");
        // Zero arguments and a single list entry: that entry becomes the help text, and no
        // argument names remain.
        link.add("remove", 0, this::removeLink, Collections.singletonList("Remove a link"));
        cliHandleWithModule.addCommands(link.getCommands());
    }

    private String createLink() {
        LinkHolder linkHolder = multiLinkManager.createNewLinkAndStart();
        // The manager returned no holder.
        if (linkHolder == null) {
            return "Failed to create a link\n";
        }
        return "Created link " + linkHolder.getDid() + " peered: " + linkHolder.isPeered() + " locationId: " + linkHolder.getLocationId() + "\n";
    }

    private String listLinks() {
        return CliSingleManager.createTunnelLinkFormatter().toString(multiLinkManager.getAllLinks());
    }

    private void removeLink(Reader reader, PrintWriter printWriter, List<String> command, List<String> args) {
        InteractiveListChooser<LinkHolder> chooser = new InteractiveListChooser<>(CliSingleManager.createTunnelLinkFormatter(), reader, printWriter, multiLinkManager.getAllLinks(), true);
        List<LinkHolder> chosen = chooser.askUserToChoose("Which link do you want to remove?");
        if (chosen.isEmpty()) {
            printWriter.println("No link chosen!");
            return;
        }
        LinkHolder linkHolder = chosen.get(0);
        // Cancel and the end of input count as no.
        if (new ReadHelper(reader, printWriter).askForYesNoCancel("Remove link " + linkHolder.getDid() + " and its tunnels?").orElse(false)) {
            removeLocation(linkHolder, printWriter);
        } else {
            printWriter.println("Cancel the remove.");
        }
    }

    protected void removeLocation(LinkHolder linkHolder, PrintWriter printWriter) {
        // The holder is shut down before the manager drops it, and the printed outcome reflects
        // the removeLink result.
        linkHolder.shutdown();
        boolean removed = multiLinkManager.removeLink(linkHolder.getDid(), linkHolder);
        printWriter.println("Link " + linkHolder.getDid() + " removed " + BooleanConverter.booleanToSuccessfullyNess(removed));
    }
}
