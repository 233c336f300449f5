/*
 * Answers each RequestInventoryFromLocation message by building the TunnelLink's current
 * inventory. It wraps the inventory as a binary message with a fresh id and the link's location
 * info, then sends the encoded bytes through the inherited sender. The handler is registered with
 * the message switch in the constructor.
 */
package com.evlemex.manager.services;

import com.evlemex.edge.wrap.BinaryMessage;
import com.evlemex.handling.jsonser.InventoryList;
import com.evlemex.handling.jsonser.RequestInventoryFromLocation;
import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.manager.conf.TunnelLink;
import com.evlemex.services.AbstractService;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryService extends AbstractService {
    private static final Logger logger = LoggerFactory.getLogger(InventoryService.class);

    TransportWrapperHelper transportWrapperHelper = new TransportWrapperHelper();

    TunnelLink tunnelLink;

    public InventoryService(TunnelLink tunnelLink) {
        this.tunnelLink = tunnelLink;
        initSet();
    }

    private void initSet() {
        messageSwitch.add(RequestInventoryFromLocation.class, this::handleInventoryRequest);
    }

    private void handleInventoryRequest(RequestInventoryFromLocation requestInventoryFromLocation) {
        logger.trace("Got requestInventoryFromLocation ");
        InventoryList inventory = tunnelLink.getInventory();
        // A null inventory only logs an error. If wrapping fails and returns null, nothing is sent
        // and nothing is logged.
        if (inventory != null) {
            BinaryMessage binaryMessageOfDto = transportWrapperHelper.createBinaryMessageOfDto(transportWrapperHelper.getNextId(), tunnelLink.getLocationInfo(), inventory);
            if (binaryMessageOfDto != null) {
                ByteBuffer message = binaryMessageOfDto.getEncodedMessage();
                logger.trace("Sending InventoryList");
                sender.sendBinary(message);
            }
        } else {
            logger.error("Failed to send a Inventory List");
        }
    }

    /**
     * Connection changes are ignored; replies go out only in answer to requests.
     */
    @Override
    public void setConnected(boolean connected) {

    }
}
