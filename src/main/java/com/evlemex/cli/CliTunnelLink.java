/*
 * Extends CliLink so that removing a location first deletes the link's tunnels.
 */
package com.evlemex.cli;

import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.manager.conf.TunnelLink;

import java.io.PrintWriter;

public class CliTunnelLink extends CliLink {

    public CliTunnelLink(MultiTunnelLinkManager multiTunnelLinkManager, CliCommandHandle cliHandleWithModule) {
        super(multiTunnelLinkManager, cliHandleWithModule);
    }

    @Override
    protected void removeLocation(LinkHolder linkHolder, PrintWriter printWriter) {
        ((TunnelLink) linkHolder).deleteTunnels();
        super.removeLocation(linkHolder, printWriter);
    }
}
