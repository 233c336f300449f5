/*
 * Keeps several links, each with a folder under baseDir and each keyed in links by its virtDid.
 * init builds a link for each VIRT-* folder not yet held and, on its first call only, starts a
 * task that runs each minute over all links. createNewLinkAndStart adds a link under a fresh
 * virtDid, and removeLink drops one together with its folder. Subclasses decide through createLink
 * how a link is built.
 */
package com.evlemex.manager;

import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.util.CertificatePeeringHandling;
import com.evlemex.util.TrustResource;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.renvanix.fiona.poller.Poller;
import se.renvanix.fiona.poller.util.CyclicPolled;
import se.renvanix.utils.limiter.RateLimiter;

/**
 * Holds several links keyed by virtDid, each in a VIRT-* folder under the base folder.
 */
public abstract class MultiLinkManager {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected Path baseDir;
    protected TrustResource trustHelper;
    protected String copUrl;
    protected String defaultLinkserverUrl;
    protected Poller poller;
    protected boolean trustAll;
    protected String copIp;
    protected NioEventLoopGroup commonEventGroup;
    /**
     * A concurrent map, so cyclicTasks and getAllLinks can iterate it while links are added or
     * removed.
     */
    protected final Map<String, LinkHolder> links = new ConcurrentHashMap<>();

    /**
     * Given 600000 ms, ten minutes, and used only around the refresh of all links.
     */
    private final RateLimiter rateLimiter = new RateLimiter(10 * 60 * 1000);
    private CyclicPolled cyclicPolled;

    public MultiLinkManager(Path baseDir, String copUrl, String defaultLinkserverUrl, Poller poller, boolean trustAll, String copIp) {
        this.baseDir = baseDir;
        this.copUrl = copUrl;
        this.defaultLinkserverUrl = defaultLinkserverUrl;
        this.poller = poller;
        this.trustAll = trustAll;
        this.copIp = copIp;
    }

    public MultiLinkManager(Path baseDir, TrustResource trustHelper, String copUrl, String defaultLinkserverUrl, Poller poller, String copIp) {
        // This constructor always sets trustAll to false and keeps the given TrustResource.
        this(baseDir, copUrl, defaultLinkserverUrl, poller, false, copIp);
        this.trustHelper = trustHelper;
    }

    public void setCommonEventGroup(NioEventLoopGroup commonEventGroup) {
        this.commonEventGroup = commonEventGroup;
    }

    /**
     * May return null; init and createNewLinkAndStart then connect nothing.
     */
    protected abstract LinkHolder createLink(String virtDid);

    /**
     * The link's folder, made when missing; null when it cannot be made.
     */
    protected Path constructPath(String virtDid) {
        try {
            // Succeeds without change when the folder already exists, and returns the folder's
            // path either way.
            return Files.createDirectories(baseDir.resolve(virtDid));
        } catch (IOException e) {
            logger.error("Failed to create path for {}", virtDid, e);
            return null;
        }
    }

    /**
     * Each VIRT-* folder under the base becomes a link, connected when start; then a cyclic task
     * each minute refreshes the links (rate limited) and runs their cyclic tasks.
     */
    public void init(boolean start) {
        try (Stream<Path> children = Files.list(baseDir)) {
            // Only folders whose names start with VIRT- count, taken in sorted name order, so
            // links are created in the same order on each run.
            List<String> dids = children.filter(Files::isDirectory)
                    .map(child -> child.getFileName().toString())
                    .filter(name -> name.startsWith("VIRT-"))
                    .sorted()
                    .collect(Collectors.toList());
            for (String did : dids) {
                // A did already held is skipped, so calling init again creates no second link for
                // the same folder.
                if (!links.containsKey(did)) {
                    LinkHolder link = createLink(did);
                    if (link != null && start) {
                        link.connect();
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Failed to list links in {}", baseDir, e);
        }
        // Created only on the first init; its first run comes 60000 ms later.
        if (cyclicPolled == null) {
            cyclicPolled = new CyclicPolled(poller, this::cyclicTasks, 60 * 1000);
            cyclicPolled.startWithDelay(60 * 1000);
        }
    }

    private void cyclicTasks() {
        // Refreshing goes through the rate limiter, while each link's cyclicTask runs on every
        // pass.
        rateLimiter.limit(() -> links.values().forEach(LinkHolder::refresh));
        links.values().forEach(LinkHolder::cyclicTask);
    }

    public LinkHolder createNewLinkAndStart() {
        LinkHolder link = createLink(CertificatePeeringHandling.createVirtDid());
        if (link != null) {
            link.connect();
        }
        return link;
    }

    public List<LinkHolder> getAllLinks() {
        // A copy, so callers may change the list without touching the map.
        return new ArrayList<>(links.values());
    }

    /**
     * Drops the link and its folder; true when it was there.
     */
    public boolean removeLink(String did, LinkHolder link) {
        // Removes only when did still maps to this very link; otherwise nothing is removed and the
        // folder is left alone.
        if (!links.remove(did, link)) {
            return false;
        }
        try (Stream<Path> files = Files.walk(baseDir.resolve(did))) {
            // Reverse order puts each path after its children, e.g. VIRT-a/x is deleted before
            // VIRT-a, so each folder is empty when it goes.
            for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(file);
            }
        } catch (IOException e) {
            // A failed delete still returns true, since the link has already left the map.
            logger.error("Failed to delete the folder of {}", did, e);
        }
        return true;
    }
}
