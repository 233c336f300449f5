package com.evlemex.tunnel.edge;

import com.evlemex.tunnel.WaitingEgress;

/**
 * A waiting egress and when it was last registered with the cloud.
 */
public class WaitingEgressHolder {
    private final WaitingEgress waitingEgress;
    private volatile long timeLastCloudSync;

    public WaitingEgressHolder(WaitingEgress waitingEgress) {
        this.waitingEgress = waitingEgress;
    }

    public WaitingEgress getWaitingEgress() {
        return waitingEgress;
    }

    public void setTimeLastCloudSync(long timeLastCloudSync) {
        this.timeLastCloudSync = timeLastCloudSync;
    }
}
