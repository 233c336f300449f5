/*
 * Answers VerifyRequest messages. For each request that arrives with a
 * ConnectorTransportWrapperObject context, it replies with a verify response that carries the
 * request's id and the location info. It then tells the edge tunnel manager that tunnel support
 * has been verified. The handler is registered with addWrap so that it receives the whole
 * MessageWrapper, which gives access to the transport context as well as the message.
 */
package com.evlemex.manager.services;

import com.evlemex.edge.wrap.BinaryMessage;
import com.evlemex.handling.MessageWrapper;
import com.evlemex.handling.jsonser.VerifyRequest;
import com.evlemex.handling.mapper.TransportWrapperHelper;
import com.evlemex.handling.xml.rpcmsg.ConnectorTransportWrapperObject;
import com.evlemex.location.LocationInfo;
import com.evlemex.services.AbstractService;
import com.evlemex.tunnel.edge.EdgeTunnelManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelEnablerService extends AbstractService {
    private static final Logger logger = LoggerFactory.getLogger(TunnelEnablerService.class);

    LocationInfo locationInfo;
    private EdgeTunnelManager tunnelManager;
    TransportWrapperHelper transportWrapperHelper = new TransportWrapperHelper();

    public TunnelEnablerService(LocationInfo locationInfo, EdgeTunnelManager tunnelManager) {
        this.locationInfo = locationInfo;
        this.tunnelManager = tunnelManager;
        initSet();
    }

    private void initSet() {
        messageSwitch.addWrap(VerifyRequest.class, this::handle);
    }

    private void handle(MessageWrapper messageWrapper) {
        if (messageWrapper != null && messageWrapper.getMessage() != null) {
            Object context = messageWrapper.getContext();
            // Messages whose context is not a ConnectorTransportWrapperObject are dropped without
            // any reply or log entry.
            if (context instanceof ConnectorTransportWrapperObject) {
                ConnectorTransportWrapperObject transportWrapperObject = (ConnectorTransportWrapperObject) context;
                String id = transportWrapperObject.getId();
                // The handler is registered only for VerifyRequest, so any other message type
                // reaching this point is logged as an error and gets no reply.
                if (messageWrapper.getMessage() instanceof VerifyRequest) {
                    logger.trace("Got verifyRequest");
                    // The response is sent before the manager is marked as verified, so a failed
                    // send stops the marking from happening.
                    sendVerifyResponse(id);
                    tunnelManager.tunnelSupportVerified();
                } else {
                    logger.error("This should not happen!!! Message was {} should be VerifyRequest!", messageWrapper.getMessage().getClass());
                }
            }
        }
    }

    @Override
    public void setConnected(boolean connected) {

    }

    /**
     * The id is taken from the request's transport wrapper, which ties the response to the request
     * it answers.
     */
    private void sendVerifyResponse(String id) {
        BinaryMessage verifyResponseAsBinaryMessage = transportWrapperHelper.createVerifyResponseAsBinaryMessage(id, locationInfo);
        sendBinary(verifyResponseAsBinaryMessage.getEncodedMessage());
    }
}
