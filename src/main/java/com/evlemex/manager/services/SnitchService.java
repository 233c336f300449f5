/*
 * Passes the service's sender and connection state on to a SnitchManager. setSender stores the
 * sender through the superclass and also gives it to the manager. Connection updates are forwarded
 * unchanged.
 */
package com.evlemex.manager.services;

import com.evlemex.handling.Sender;
import com.evlemex.monitor.snitch.SnitchManager;
import com.evlemex.services.AbstractService;

public class SnitchService extends AbstractService {

    SnitchManager snitchManager;

    public SnitchService(SnitchManager snitchManager) {
        this.snitchManager = snitchManager;
    }

    @Override
    public void setSender(Sender sender) {
        super.setSender(sender);
        snitchManager.setSender(sender);
    }

    @Override
    public void setConnected(boolean connected) {
        snitchManager.setConnected(connected);
    }
}
