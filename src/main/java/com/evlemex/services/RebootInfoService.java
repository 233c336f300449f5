/*
 * Sends one RebootInfo per link folder on the first successful connect of this run, carrying the
 * JVM start time and how many starts the folder has counted. Both maps of state are static and
 * keyed by the folder's absolute path, so all services for the same folder share them. The count
 * in the starts file is read, incremented and written back at most once per run.
 */
package com.evlemex.services;

import com.evlemex.edge.wrap.BinaryMessage;
import com.evlemex.handling.jsonser.RebootInfo;
import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.location.LocationInfo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a reboot info on the first connect after the client started; the count of starts is kept
 * in the link's folder.
 */
public class RebootInfoService extends AbstractService {
    private static final Logger logger = LoggerFactory.getLogger(RebootInfoService.class);
    private static final String STARTS_FILE = "starts";
    /** The links that sent their reboot info since this client started, and their count of starts. */
    private static final Set<Path> sentSinceStart = ConcurrentHashMap.newKeySet();
    private static final Map<Path, Long> startsOfLink = new ConcurrentHashMap<>();

    private final LocationInfo locationInfo;
    private final Path configPath;
    private final String variant;
    private final TransportWrapperHelper transportWrapperHelper = new TransportWrapperHelper();

    public RebootInfoService(LocationInfo locationInfo, Path configPath, String variant) {
        this.locationInfo = locationInfo;
        this.configPath = configPath;
        this.variant = variant;
    }

    @Override
    public void setConnected(boolean connected) {
        // add is true only for the first connected call per folder, so later reconnects send
        // nothing.
        if (connected && sentSinceStart.add(configPath.toAbsolutePath())) {
            // computeIfAbsent counts the start only once per run, so a retry after a failed send
            // reuses the same number.
            long starts = startsOfLink.computeIfAbsent(configPath.toAbsolutePath(), this::countStart);
            RebootInfo rebootInfo = new RebootInfo(locationInfo.getLocationId(), variant,
                    ManagementFactory.getRuntimeMXBean().getStartTime(), starts);
            BinaryMessage message = transportWrapperHelper.createBinaryMessageOfDto(transportWrapperHelper.getNextId(), locationInfo, rebootInfo);
            // A failed encode gives null and a down link gives false; either way the folder leaves
            // the set.
            if (message == null || !sendBinary(message.getEncodedMessage())) {
                // Sent at the next connect instead.
                sentSinceStart.remove(configPath.toAbsolutePath());
            }
        }
    }

    private long countStart(Path folder) {
        Path file = folder.resolve(STARTS_FILE);
        long starts = 1;
        try {
            if (Files.exists(file)) {
                // E.g. a file holding "4" gives 5; a missing file gives 1.
                starts = Long.parseLong(Files.readString(file).trim()) + 1;
            }
            Files.writeString(file, String.valueOf(starts));
        } catch (IOException | NumberFormatException e) {
            // A parse failure returns 1 and leaves the file as it was; a failed write still
            // returns the new count.
            logger.error("Failed to count the starts in {}", file, e);
        }
        return starts;
    }
}
