/*
 * Starts the link client. It makes BouncyCastle the preferred security provider, reads
 * command-line options into shared holders, and builds a SingleManager in a singleMaster folder
 * under the client home. If that manager has no link, it creates and connects one. After wiring
 * CLI commands it starts the shared poller, then starts the multi-tunnel link manager at once if
 * the link is peered, or polls until it is. An optional web server and the CLI terminal come up
 * last.
 */
package com.evlemex.linkclient;

import ch.qos.logback.classic.Level;

import com.evlemex.cli.CliCommandHandle;
import com.evlemex.cli.CliLogControlHelper;
import com.evlemex.cli.CliMultiTunnel;
import com.evlemex.cli.CliSingleManager;
import com.evlemex.cli.CliSingleTunnel;
import com.evlemex.cli.CliTunnelLink;
import com.evlemex.cliterminal.CliTerminal;
import com.evlemex.manager.MultiTunnelLinkManager;
import com.evlemex.manager.SingleManager;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.util.DefaultTrustResourceFactory;
import com.evlemex.util.TrustResource;
import com.evlemex.web.WebServer;

import io.netty.channel.nio.NioEventLoopGroup;

import java.nio.file.Path;
import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.renvanix.fiona.poller.Poller;
import se.renvanix.fiona.poller.util.CyclicPolled;
import se.renvanix.utils.arg.SimpleArgParser;

public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);


    public static void main(String[] args) {
        // Position 1 puts BouncyCastle ahead of the JDK providers, so algorithm lookups without an
        // explicit provider find it first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        AuthUrlHolder authUrlHolder = new AuthUrlHolder();
        HomeHandler homeHandler = new HomeHandler();

        SimpleArgParser argParser = new SimpleArgParser("=");

        // The option handlers are lambdas, which cannot reassign captured locals, so every value
        // they may change lives in an atomic holder.
        AtomicInteger cliPort = new AtomicInteger(27280);
        AtomicBoolean trustAll = new AtomicBoolean(false);
        AtomicReference<TrustResource> defaultTrustHelper = new AtomicReference<>();
        defaultTrustHelper.set(DefaultTrustResourceFactory.getCopTrust());
        // Default realm matches the COP trust set just above; the tcop option replaces both.
        AtomicReference<String> realm = new AtomicReference<>("cop");
        AtomicInteger webPort = new AtomicInteger(8089);


        argParser.add("path", (k, v) -> {
            logger.info("Adding custom home location {}", v);
            homeHandler.setBase(Path.of(v));
        });
        argParser.add("tcop", s -> {
            logger.info("Using the tcop realm!");
            authUrlHolder.setTcopRealm();
            homeHandler.setSubFolder("tcop");
            defaultTrustHelper.set(DefaultTrustResourceFactory.getTCopTrust());
            realm.set("tcop");
        });
        argParser.add("trustAll", (s) -> {
            logger.info("Trust all certificates!");
            trustAll.set(true);
            // With trustAll set, the trust-all constructor branch is taken later, and it never
            // reads realm or the default trust resource.
            realm.set(null);
        });
        argParser.add("subfolder", (k, v) -> {
            logger.info("Setting special subfolder {}", v);
            homeHandler.setSubFolder(v);
        });
        argParser.add("copUrl", (k, v) -> {
            logger.info("Setting special copUrl {}", v);

            // All double quotes are stripped, and a value left empty or blank sets the URL to
            // null; e.g. copUrl="" gives null.
            String value = v.replaceAll("\"", "");
            if (value.isBlank()) {
                authUrlHolder.setCopUrl(null);
            } else {
                authUrlHolder.setCopUrl(value);
            }
        });
        argParser.add("linkServerUrl", (k, v) -> {
            logger.info("Setting special linkserverUrl {}", v);
            authUrlHolder.setPeeringUrl(v);
        });
        argParser.add("cliPort", (k, v) -> {
            logger.info("Setting cli port to  {}", v);
            // A non-numeric value makes parseInt throw NumberFormatException during argument
            // handling.
            cliPort.set(Integer.parseInt(v));
        });
        argParser.add("webPort", (k, v) -> {
            logger.info("Setting web port to {}", v);
            webPort.set(Integer.parseInt(v));
        });
        argParser.add("debug", s -> {

            StringBuilder builder = new StringBuilder();

            // Raises these three logger names to TRACE and gathers a before-and-after line for
            // each into one log message.
            setLogLevel("com.evlemex.tunnel.edge.EdgeTunnelManager", Level.TRACE, builder);
            setLogLevel("com.evlemex.tunnel.edge.TunnelManager", Level.TRACE, builder);
            setLogLevel("com.evlemex.tunnel.ChannelSwitch", Level.TRACE, builder);
            logger.info("Setting log levels:\n {}", builder);
        });
        // default
        homeHandler.init();
        argParser.handleArgument(args);

        // getHome needs a base, so this throws if user.home is absent and no path option was
        // given.
        logger.info("Running with path: {}", homeHandler.getHome());
        logger.info("Using copUrl {} ", authUrlHolder.getCopUrl());
        logger.info("Using default linkserver url  {} ", authUrlHolder.getPeeringUrl());
        logger.info("Using cliPort {}", cliPort.get());

        // Nests the single manager's home one level deeper: with base /home/u and the tcop option
        // it is /home/u/.linkclient/tcop/singleMaster.
        HomeHandler singleHome = new HomeHandler("singleMaster");
        singleHome.setBase(homeHandler.getHome());

        SingleManager manager;
        // Trust-all uses the constructor taking the flag and never activates a realm; otherwise
        // the chosen trust resource is used, and the realm is activated when set.
        if (trustAll.get()) {
            manager = new SingleManager(singleHome.getHome(), authUrlHolder.getCopUrl(), authUrlHolder.getPeeringUrl(), Poller.getInstance(), trustAll.get(), authUrlHolder.getCopIp());
            manager.setCommonEventGroup(new NioEventLoopGroup());
        } else {
            TrustResource trust = defaultTrustHelper.get();
            manager = new SingleManager(singleHome.getHome(), trust, authUrlHolder.getCopUrl(), authUrlHolder.getPeeringUrl(), Poller.getInstance(), authUrlHolder.getCopIp());
            manager.setCommonEventGroup(new NioEventLoopGroup());
            if (realm.get() != null) {
                manager.activateSnitch(realm.get());
            }
        }

        manager.init(true);
        // Create default link
        if (manager.getLinkHolder() == null) {
            LinkHolder newLink = manager.createNewLink();
            newLink.connect();
        }

        CliTerminal cliTerminal = new CliTerminal(cliPort.get());
        cliTerminal.setNumberOfPortIncreasesIfOccupied(3);
        CliCommandHandle handle = cliTerminal.getCliHandle();

        new CliSingleTunnel(manager, handle);
        new CliSingleManager(manager, handle);
        
        handle.addCommands(new CliLogControlHelper().getDefaultLoggControl().getCommands());
        // Started after the CLI commands are registered; the same Poller instance is handed to
        // both managers and to the peering check below.
        Poller.getInstance().startThePollerWithoutWatchdog();

        LinkHolder linkHolder = manager.getLinkHolder();

        AtomicReference<MultiTunnelLinkManager> multiManager = new AtomicReference<>();
        if (linkHolder != null && linkHolder.isPeered()) {
            // If we are already peered, then just start!
            startTheMultiManager(authUrlHolder, homeHandler, trustAll, defaultTrustHelper, handle, multiManager);
        } else {
            if (linkHolder != null) {
                // Not peered yet: poll every minute, starting after 30 seconds, and start once peering has occurred.
                CyclicPolled cyclicPolled = new CyclicPolled(Poller.getInstance(), () -> {
                    // The null check stops later cycles from building a second multi manager. init
                    // is called here because main's own init call below only sees a manager that
                    // existed by then.
                    if (linkHolder.isPeered() && multiManager.get() == null) {
                        logger.info("Starting multi manager!!");
                        startTheMultiManager(authUrlHolder, homeHandler, trustAll, defaultTrustHelper, handle, multiManager);
                        multiManager.get().init(true);
                    }
                }, 60_000L);
                cyclicPolled.startWithDelay(30_000L);
            }
        }

        // A webPort of 0 or less skips the web server. It receives the reference holder rather
        // than the manager, so it can see a multi manager started later by the poll.
        if (webPort.get() > 0) {
            WebServer webServer = new WebServer(webPort.get(), manager, multiManager);
            webServer.start();
        }

        cliTerminal.start();
        // When the link was peered at startup, the multi manager was built above without init, and
        // init runs here after the CLI terminal has started.
        if (multiManager.get() != null) {
            multiManager.get().init(true);
        }
    }

    /**
     * Builds the multi manager in the client home itself rather than singleMaster, with the same
     * trust choice as the single manager, and registers its CLI commands on the shared handle. It
     * does not call init; both callers do that afterwards.
     */
    private static void startTheMultiManager(AuthUrlHolder authUrlHolder, HomeHandler homeHandler, AtomicBoolean trustAll, AtomicReference<TrustResource> defaultTrustHelper, CliCommandHandle handle, AtomicReference<MultiTunnelLinkManager> multiManager) {
        if (trustAll.get()) {
            multiManager.set(new MultiTunnelLinkManager(homeHandler.getHome(), authUrlHolder.getCopUrl(), authUrlHolder.getPeeringUrl(), Poller.getInstance(), trustAll.get(), authUrlHolder.getCopIp()));
        } else {
            TrustResource trust = defaultTrustHelper.get();
            multiManager.set(new MultiTunnelLinkManager(homeHandler.getHome(), trust, authUrlHolder.getCopUrl(), authUrlHolder.getPeeringUrl(), Poller.getInstance(), authUrlHolder.getCopIp()));
        }
        multiManager.get().setCommonEventGroup(new NioEventLoopGroup());

        new CliTunnelLink(multiManager.get(), handle);
        new CliMultiTunnel(multiManager.get(), handle);
    }


    private static void setLogLevel(String name, Level level, StringBuilder sb) {
        // "ROOT" is mapped to the slf4j root logger name. The cast below assumes logback is the
        // slf4j backend, and oldLevel is null for a logger that inherits its level.
        if ("ROOT".equals(name)) {
            name = Logger.ROOT_LOGGER_NAME;
        }
        ch.qos.logback.classic.Logger l = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
        if (l != null) {
            Level oldLevel = l.getLevel();
            l.setLevel(level);
            sb.append("Set level ")
                    .append(level)
                    .append(" for ")
                    .append(name)
                    .append("from ")
                    .append(oldLevel)
                    .append("\n");
        } else {
            sb.append("Could not find logger for ")
                    .append(name)
                    .append("\n");

        }
    }

}
