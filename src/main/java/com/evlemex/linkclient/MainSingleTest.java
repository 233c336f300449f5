/*
 * Parses command-line options into shared holders, then builds a SingleManager from them and
 * starts it behind a CLI terminal. The option handlers write into the AuthUrlHolder, the
 * HomeHandler and the atomic holders. These values are read once after parsing to choose between a
 * trust-all manager and a manager backed by a TrustResource with optional snitch registration. The
 * poller and the terminal are started before manager.init. A new link is created and connected
 * only when init found none on disk.
 */
package com.evlemex.linkclient;

import com.evlemex.cli.CliCommandHandle;
import com.evlemex.cli.CliLogControlHelper;
import com.evlemex.cli.CliSingleTunnel;
import com.evlemex.cliterminal.CliTerminal;
import com.evlemex.manager.SingleManager;
import com.evlemex.manager.conf.LinkHolder;
import com.evlemex.util.DefaultTrustResourceFactory;
import com.evlemex.util.TrustResource;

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
import se.renvanix.utils.arg.SimpleArgParser;

/**
 * Starts a single link client with a command line terminal.
 */
public class MainSingleTest {
    private final static Logger logger = LoggerFactory.getLogger(MainSingleTest.class);

    public static void main(String[] args) {
        // providers needed.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);


        AuthUrlHolder authUrlHolder = new AuthUrlHolder();

        HomeHandler homeHandler = new HomeHandler(".single");

        SimpleArgParser argParser = new SimpleArgParser("=");
        // Atomic holders let the option lambdas below, which may only capture effectively final
        // locals, pass values back out; 27270 is the CLI port unless the cliPort option overrides
        // it.
        AtomicInteger cliPort = new AtomicInteger(27270);

        AtomicBoolean trustAll = new AtomicBoolean(false);


        AtomicReference<TrustResource> defaultTrustHelper = new AtomicReference<>();
        // Defaults to the cop trust; the tcop option replaces both this trust and the realm.
        defaultTrustHelper.set(DefaultTrustResourceFactory.getCopTrust());
        AtomicReference<String> realm = new AtomicReference<>("cop");


        argParser.add("path", (key, arg) -> {
            logger.info("Adding custom home location {}", arg);
            homeHandler.setBase(Path.of(arg));
        });
        // The one-parameter handlers here never use their argument and act as switches, while the
        // two-parameter handlers use the option's value.
        argParser.add("tcop", s -> {
            logger.info("Using the tcop realm!");
            authUrlHolder.setTcopRealm();
            homeHandler.setSubFolder("tcop");
            defaultTrustHelper.set(DefaultTrustResourceFactory.getTCopTrust());
            realm.set("tcop");

        });
        argParser.add("trustAll", s -> {
            logger.info("Trust all certificates!");

            // Clearing the realm means activateSnitch is not called, though the trust-all branch
            // below skips it in any case.
            trustAll.set(true);
            // no snitch reg
            realm.set(null);
        });
        argParser.add("subfolder", (key, arg) -> {
            logger.info("Setting special subfolder {}", arg);
            homeHandler.setSubFolder(arg);
        });
        argParser.add("copUrl", (key, arg) -> {
            logger.info("Setting special copUrl {}", arg);
            // All double quotes are stripped, so a value of "" becomes empty and is stored as null
            // rather than as an empty string.
            String value = arg.replaceAll("\"", "");
            if ( value.isBlank() ) {
                authUrlHolder.setCopUrl(null);
            } else {
                authUrlHolder.setCopUrl(value);
            }

        });
        argParser.add("linkServerUrl", (key, arg) -> {
            logger.info("Setting special linkserverUrl {}", arg);
            authUrlHolder.setPeeringUrl(arg);
        });
        argParser.add("cliPort", (key, arg) -> {
            logger.info("Setting cli port to  {}", arg);
            // parseInt throws NumberFormatException on a non-numeric value.
            cliPort.set(Integer.parseInt(arg));
        });

        homeHandler.init();
        argParser.handleArgument(args);

        logger.info("Running with path: {}", homeHandler.getHome());
        logger.info("Using copUrl {} ", authUrlHolder.getCopUrl());
        logger.info("Using default linkserver url  {} ", authUrlHolder.getPeeringUrl());
        logger.info("Using cliPort {}", cliPort.get());

        SingleManager manager;
        // With trustAll the manager gets no TrustResource, so its createSnitch guard never lets a
        // snitch be created.
        if (trustAll.get()) {
            manager = new SingleManager(homeHandler.getHome(), authUrlHolder.getCopUrl(), authUrlHolder.getPeeringUrl(), Poller.getInstance(), trustAll.get(), authUrlHolder.getCopIp());
        } else {
            TrustResource trust = defaultTrustHelper.get();
            manager = new SingleManager(homeHandler.getHome(), trust, authUrlHolder.getCopUrl(), authUrlHolder.getPeeringUrl(), Poller.getInstance(), authUrlHolder.getCopIp());
            if (realm.get() != null) {
                manager.activateSnitch(realm.get());
            }
        }

        // Set before init so that links created by init or by createNewLink receive this event
        // group.
        manager.setCommonEventGroup(new NioEventLoopGroup());

        CliTerminal cliTerminal = new CliTerminal(cliPort.get());
        CliCommandHandle handle = cliTerminal.getCliHandle();

        new CliSingleTunnel(manager, handle);

        handle.addCommands(new CliLogControlHelper().getDefaultLoggControl().getCommands());

        // Started before init, which registers the manager's cyclic tasks on this poller.
        Poller.getInstance().startThePollerWithoutWatchdog();
        cliTerminal.start();

        manager.init(true);

        // init leaves the link null when no VIRT- folder exists under the home path, and
        // createNewLink does not connect, so the connect call is made here.
        if (manager.getLinkHolder() == null) {
            // need to create a new link

            LinkHolder link = manager.createNewLink();
            link.connect();
        }

    }

}
