/*
 * Adds to EdgeTunnelManager a forced resync that re-registers every waiting egress in the
 * inherited waitingEgresses map and prints one status line for each to a PrintWriter.
 */
package com.evlemex.tunnel.edge;

import com.evlemex.tunnel.WaitingEgress;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.PrintWriter;
import java.util.concurrent.Executor;

public class EdgeTunnelExposed extends EdgeTunnelManager {

    public EdgeTunnelExposed(String locationId, WaitingEgressRepository waitingEgressRepository, NioEventLoopGroup sameTunnelLoopGroup, Executor executor) {
        super(locationId, waitingEgressRepository,sameTunnelLoopGroup,executor);
    }

    /**
     * Re-registers every waiting egress and stamps its cloud sync time. One status line per egress
     * is written to out.
     */
    public void forceUpdateCloud(PrintWriter out) {
        for ( WaitingEgressHolder waitingEgressHolder : waitingEgresses.values()) {
            // The sync time is stamped before registering, so the holder records the attempt even
            // if registration throws.
            waitingEgressHolder.setTimeLastCloudSync(System.currentTimeMillis());
            WaitingEgress waitingEgress = waitingEgressHolder.getWaitingEgress();
            // An egress counts as available only when its destination needs no further
            // verification. The same flag is printed and passed to registerWaitingEgress.
            boolean isAvailable = !waitingEgress.destinationNeedVerification();
            out.println("Force update tunnel: "+waitingEgress.getTunnelEgressId().getLocationId() + " : "+waitingEgress.getTunnelEgressId().getNid()+" Name: "+waitingEgress.getDescriptiveName()+" Available: "+isAvailable);
            registerWaitingEgress(waitingEgress,isAvailable);
        }
    }
}
