/*
 * Manages at most one TunnelLink, kept in a folder under the home path, and drives it with
 * periodic tasks. init reuses the alphabetically first VIRT- subfolder if one exists; otherwise
 * the caller must call createNewLink. Both paths go through createLink, which stores the link in
 * the linkHolder field. init also schedules cyclicTasks on the poller, which rate-limits refreshes
 * and runs the link's own cyclic task. Once the link is peered, cyclicTasks creates the snitch if
 * activateSnitch was called and a TrustResource is configured. setCommonEventGroup must be called
 * before the link is created for the group to reach it.
 */
package com.evlemex.manager;

import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.manager.services.SnitchService;
import com.evlemex.monitor.snitch.SnitchManager;
import com.evlemex.tunnel.edge.TunnelManager;
import com.evlemex.util.CertificatePeeringHandling;
import com.evlemex.util.CertificateStore;
import com.evlemex.util.TrustResource;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.renvanix.fiona.poller.Poller;
import se.renvanix.fiona.poller.util.CyclicPolled;
import se.renvanix.utils.limiter.RateLimiter;

/**
 * Manage the setting up a Linkholder object..
 *
 * Current implementer expect that the code only try to create 1 tunnelLink.
 *
 */
public class SingleManager {

    private static final Logger logger = LoggerFactory.getLogger(SingleManager.class);

    private Path home;
    private TrustResource trustHelper;
    private String copUrl;
    private String defaultLinkserver;
    private Poller poller;
    private boolean trustAll;
    private NioEventLoopGroup nioEventLoopGroup;
    private CyclicPolled cyclicPolled;
    /**
     * The single link, assigned in createLink and read by every other method; it is null until
     * init or createNewLink succeeds.
     */
    private TunnelLink linkHolder;

    /**
     * refreshTunnelLinks passes each refresh through this limiter, built with 600000 (10 * 60 *
     * 1000), while cyclicTasks calls refreshTunnelLinks on every cycle.
     */
    RateLimiter rateLimiter = new RateLimiter(10 * 60 * 1000);

    /** used for the snitch regitration */
    private SnitchManager snitchManager;
    private String realm;
    private String copIp;


    /**
     * trustHelper stays null with this constructor, so createSnitch never creates a snitch for
     * this manager.
     */
    public SingleManager(Path home, String copUrl, String defaultLinkserver, Poller poller, boolean trustAll, String copIp) {
        this.home = home;
        this.copUrl = copUrl;
        this.defaultLinkserver = defaultLinkserver;
        this.poller = poller;
        this.trustAll = trustAll;
        this.copIp = copIp;
    }

    public SingleManager(Path home, TrustResource trustHelper, String copUrl, String defaultLinkserver, Poller poller, String copIp) {
        this.home = home;
        this.trustHelper = trustHelper;
        this.copUrl = copUrl;
        this.defaultLinkserver = defaultLinkserver;
        this.poller = poller;
        this.copIp = copIp;
    }

    public void setCommonEventGroup(NioEventLoopGroup nioEventLoopGroup) {
        this.nioEventLoopGroup = nioEventLoopGroup;
    }

    /**
     * Only records the realm; the snitch itself is created later from cyclicTasks once the link is
     * peered.
     */
    public void activateSnitch(String realm) {
        this.realm = realm;
    }

    public void init(boolean start) {
        ensureFolder(home);
        List<String> dids = readFolder(home);

        String useDid = null;

        // Sorting makes the choice fixed: with folders VIRT-b and VIRT-a, VIRT-a is used and the
        // others are ignored.
        Optional<String> first = dids.stream().sorted().findFirst();
        if (first.isPresent()) {
            useDid = first.get();
        }

        // When there is no VIRT- folder, nothing is created here and linkHolder stays null.
        if (useDid != null) {
            // this is not the first time we run.
            if ( linkHolder != null ) {
                logger.error("Link Holder already exist! This is wrong. Have the link client been created before init. Bad!");
            } else {
                linkHolder = (TunnelLink)createLink(useDid);
            }

            if (linkHolder != null) {
                if (start) {
                    linkHolder.connect();
                }
            } else {
                logger.error("Failed to initialize tunnelLink!");
            }
        }

        // Scheduled whether or not a link exists, so a link created later through createNewLink is
        // handled by the next cycle; the same 60*1000 value is passed to the constructor and as
        // the start delay.
        cyclicPolled = new CyclicPolled(poller, this::cyclicTasks, 60*1000);
        cyclicPolled.startWithDelay(60*1000);

    }

    /**
     * Refuses a second link; the returned link is initialised but not connected, and it is null if
     * its folder could not be created.
     */
    public LinkHolder createNewLink() {
        if ( linkHolder == null ) {
            String virtDid = CertificatePeeringHandling.createVirtDid();
            return createLink(virtDid);
        } else {
            logger.error("Trying to create more than one link. This is not allowed.");
        }
        return null;
    }

    private TunnelLink createLinkHolder(String virtDid, Path configPathForLink) {
        if (trustAll) {
            return new TunnelLink(virtDid, configPathForLink, copUrl, defaultLinkserver, poller, trustAll, copIp);
        } else {
            return new TunnelLink(virtDid, configPathForLink, trustHelper, copUrl, defaultLinkserver, poller, nioEventLoopGroup, copIp);
        }
    }

    protected Path constructPath(String virtDid) {
        // Each link gets its own subfolder named by its virtDid, and readFolder finds it again on
        // the next init only if that name starts with VIRT-.
        return ensureFolder(home.resolve(virtDid));
    }

    protected LinkHolder createLink(String virtDid) {
        logger.info("Create tunnel link {}", virtDid);

        Path configPathForLink = constructPath(virtDid);

        if (configPathForLink != null) {
            // Assigning the field here is what makes createNewLink reject any further link.
            linkHolder = createLinkHolder(virtDid, configPathForLink);

            if (nioEventLoopGroup != null) {
                linkHolder.setCommonEventGroup(nioEventLoopGroup);
            }

            linkHolder.init();
            return linkHolder;
        }
        return null;
    }


    protected List<String> readFolder(Path path) {
        // Only directories whose name starts with VIRT- count, so files and other folders are
        // skipped; a listing failure yields an empty list, which init treats as having no link.
        try (Stream<Path> pathStream = Files.list(path)) {
            return pathStream
                    .filter(file -> Files.isDirectory(file))
                    .map(child -> child.getFileName().toString())
                    .filter(name -> name.startsWith("VIRT-"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.error("Failed to list folders for {}", path);
            return Collections.emptyList();
        }

    }


    private Path ensureFolder(Path path) {
        try {
            // createDirectories also succeeds when the folder already exists and returns the path;
            // on failure null is returned and callers skip link creation.
            return Files.createDirectories(path);
        } catch (IOException e) {
            logger.error("Failed to create path {}", path);
            return null;
        }
    }


    public void refreshTunnelLinks() {
        if ( linkHolder != null ) {
            rateLimiter.limit(() -> {
                linkHolder.refresh();
            });
        }
    }


    private void cyclicTasks() {
        // rate limited refresh of the link.
        refreshTunnelLinks();
        if ( linkHolder != null ) {
            linkHolder.cyclicTask();

            // Snitch creation is attempted on every cycle after peering until it succeeds; the
            // guards in createSnitch decide whether it actually happens.
            if ((snitchManager == null) && linkHolder.isPeered() ) {
                createSnitch();
            }
        }

    }

    private void createSnitch() {
        if ( snitchManager == null && (realm != null) && (trustHelper != null) ) {
            CertificateStore certificateStore = linkHolder.getCertificateStore();
            // Returning without setting snitchManager means the next cycle tries again.
            if ( certificateStore.getTrustStore() == null ) {
                logger.error("Trying to create snitch without trust not possible!");
                return;
            }
            snitchManager = new SnitchManager(certificateStore, linkHolder.getVariant(),realm, linkHolder.getAccountId() );
            SnitchService snitchService = new SnitchService(snitchManager);
            linkHolder.addMessageConsumerWhenPeered(snitchService);
            snitchManager.getOrCreateSnitch(); // now active the snitch
            logger.info("Created snitch");
        }
    }

    public LinkHolder getLinkHolder() {
        return linkHolder;
    }

    public TunnelManager getTunnelManager() {
        if ( linkHolder != null ) {
            return linkHolder.getTunnelManager();
        }
        return null;
    }

    public boolean isSnitchActivated() {
        // True only after createSnitch has run and the snitch manager returns a snitch.
        return snitchManager != null && snitchManager.getSnitch() != null;
    }
}
