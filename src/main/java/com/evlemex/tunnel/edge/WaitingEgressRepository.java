/*
 * Persists waiting egress definitions as one JSON file per egress nid inside a folder, using the
 * shared TransportWrapperHelper mapper. save writes or overwrites nid.json, loadAll reads every
 * .json file back, and delete removes one file by nid; all three resolve the file name through
 * file(). I/O failures are logged and not thrown, so callers see at most an empty list or a false
 * result.
 */
package com.evlemex.tunnel.edge;

import com.evlemex.handling.mapper.TransportWrapperHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the waiting egresses of a location, a file each, so that they survive a restart.
 */
public class WaitingEgressRepository {
    private static final Logger logger = LoggerFactory.getLogger(WaitingEgressRepository.class);

    private final String locationId;
    private final Path folder;

    public WaitingEgressRepository(String locationId, Path folder) {
        this.locationId = locationId;
        this.folder = folder;
    }

    public void save(WaitingEgressDefinition definition) {
        try {
            // Creates the folder on the first save; without it, writeValue would fail for a
            // location that has never saved anything.
            Files.createDirectories(folder);
            TransportWrapperHelper.MAPPER.writeValue(file(definition.getEgressId().getNid()).toFile(), definition);
        } catch (IOException e) {
            logger.error("Failed to save waiting egress {}", definition.getEgressId(), e);
        }
    }

    public List<WaitingEgressDefinition> loadAll() {
        List<WaitingEgressDefinition> definitions = new ArrayList<>();
        // A folder that was never written yields an empty list instead of an exception from
        // Files.list.
        if (!Files.isDirectory(folder)) {
            return definitions;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Sorting by path gives the same load order on every restart; files that do not end in
            // .json are ignored.
            files.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().forEach(file -> {
                try {
                    definitions.add(TransportWrapperHelper.MAPPER.readValue(file.toFile(), WaitingEgressDefinition.class));
                } catch (IOException e) {
                    // An unreadable file is logged and skipped, so the remaining definitions still
                    // load.
                    logger.error("Failed to read waiting egress {} of {}", file, locationId, e);
                }
            });
        } catch (IOException e) {
            logger.error("Failed to list waiting egresses in {}", folder, e);
        }
        return definitions;
    }

    public boolean delete(String nid) {
        try {
            // True only if a file was actually removed; an unknown nid gives false without an
            // error.
            return Files.deleteIfExists(file(nid));
        } catch (IOException e) {
            logger.error("Failed to delete waiting egress {}", nid, e);
            return false;
        }
    }

    private Path file(String nid) {
        return folder.resolve(nid + ".json");
    }
}
