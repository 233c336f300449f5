/*
 * Keeps the latest LinkConf for one link folder. The constructor loads linkconf.json when present
 * and registers handleLinkConf on the message switch; each LinkConf received then replaces the
 * held one and is written back to the same file. getCurrentConf gives null until one is loaded or
 * received.
 */
package com.evlemex.manager.conf;

import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.services.AbstractService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest LinkConf from the cloud, saved in the link's folder.
 */
public class LocationConfigurationService extends AbstractService {
    private static final Logger logger = LoggerFactory.getLogger(LocationConfigurationService.class);
    private static final String CONF_FILE = "linkconf.json";

    private final Path configPath;
    private volatile LinkConf currentConf;

    public LocationConfigurationService(Path configPath) {
        this.configPath = configPath;
        Path file = configPath.resolve(CONF_FILE);
        // A missing or unreadable file leaves currentConf null.
        if (Files.exists(file)) {
            try {
                currentConf = TransportWrapperHelper.MAPPER.readValue(file.toFile(), LinkConf.class);
            } catch (IOException e) {
                logger.error("Failed to read {}", file, e);
            }
        }
        messageSwitch.add(LinkConf.class, this::handleLinkConf);
    }

    private void handleLinkConf(LinkConf linkConf) {
        // Set before saving, so a failed write still leaves the new conf in use.
        currentConf = linkConf;
        try {
            TransportWrapperHelper.MAPPER.writeValue(configPath.resolve(CONF_FILE).toFile(), linkConf);
        } catch (IOException e) {
            logger.error("Failed to save the link configuration in {}", configPath, e);
        }
    }

    public LinkConf getCurrentConf() {
        return currentConf;
    }

    /**
     * Connection changes are ignored; the conf stays in use while the link is down.
     */
    @Override
    public void setConnected(boolean connected) {
    }
}
