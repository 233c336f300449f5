/*
 * Extends MultiLinkManager so that every link it creates is a TunnelLink, and exposes the tunnel
 * managers of those links. createLink builds the link's folder and picks a trust-all or
 * TrustResource-based TunnelLink. It then shares the common event group, registers the link in the
 * inherited links map and initialises it. The lookup methods cast each map entry to TunnelLink.
 */
package com.evlemex.manager;

import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.tunnel.edge.TunnelManager;
import com.evlemex.util.TrustResource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import se.renvanix.fiona.poller.Poller;

public class MultiTunnelLinkManager extends MultiLinkManager {
    public MultiTunnelLinkManager(Path baseDir, String copUrl, String defaultLinkserverUrl, Poller poller, boolean trustAll, String copIp) {
        super(baseDir, copUrl, defaultLinkserverUrl, poller, trustAll, copIp);
    }

    public MultiTunnelLinkManager(Path baseDir, TrustResource trustHelper, String copUrl, String defaultLinkserverUrl, Poller poller, String copIp) {
        super(baseDir, trustHelper, copUrl, defaultLinkserverUrl, poller, copIp);
    }

    /**
     * Returns null when constructPath yields no folder; the link is put into links before init is
     * called on it.
     */
    protected LinkHolder createLink(String virtDid) {
        logger.info("Create tunnel link {}", virtDid);

        Path configPathForLink = constructPath(virtDid);

        if (configPathForLink != null) {
            LinkHolder linkHolder = createLinkHolder(virtDid, configPathForLink);

            if (commonEventGroup != null) {
                linkHolder.setCommonEventGroup(commonEventGroup);
            }

            links.put(virtDid, linkHolder);
            linkHolder.init();
            return linkHolder;
        }
        return null;

    }

    @NotNull
    private TunnelLink createLinkHolder(String virtDid, Path configPathForLink) {
        // Only the TrustResource variant receives the event group through its constructor, but
        // createLink sets it on either variant afterwards when one is present.
        if (trustAll) {
            return new TunnelLink(virtDid, configPathForLink, copUrl, defaultLinkserverUrl, poller, trustAll, copIp);
        } else {
            return new TunnelLink(virtDid, configPathForLink, trustHelper, copUrl, defaultLinkserverUrl, poller, commonEventGroup, copIp);
        }
    }

    /**
     * localLocationId must be non-null because equals is called on it; the result is the first
     * link with a matching location id in the map's iteration order, or null if none matches.
     */
    public TunnelManager getTunnelManager(String localLocationId) {
        Optional<TunnelManager> first = links.values().stream()
                .filter(tunnelLink -> localLocationId.equals(tunnelLink.getLocationId()))
                .map(linkHolder -> ((TunnelLink) linkHolder).getTunnelManager())
                .findFirst();
        return first.orElse(null);
    }

    public List<TunnelManager> getAllTunnelManagers() {
        // Throws ClassCastException if links holds an entry that is not a TunnelLink.
        return links.values().stream().map(linkHolder -> ((TunnelLink) linkHolder).getTunnelManager()).collect(Collectors.toList());
    }

    public List<TunnelLink> getAllTunnelLinks() {
        // A new list is built, so callers can change it without touching links.
        ArrayList<TunnelLink> list = new ArrayList<>();
        links.forEach((s, linkHolder) -> list.add((TunnelLink) linkHolder));
        return list;
    }
}
