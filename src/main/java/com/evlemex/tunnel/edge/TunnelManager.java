package com.evlemex.tunnel.edge;

import com.evlemex.tunnel.ChannelSwitch;
import com.evlemex.tunnel.Statistics;
import com.evlemex.tunnel.WaitingEgress;

import java.util.List;
import java.util.Map;

/**
 * The tunnels of one location: its waiting egresses and its active tunnels.
 */
public interface TunnelManager {
    List<WaitingEgress> listWaitingEgresses();

    boolean removeWaitingEgress(String nid);

    boolean setWaitingEgressUriPath(String nid, String uriPath);

    List<ChannelSwitch> listActivesWithRemoteIngress();

    List<ChannelSwitch> listActivesWithLocalIngress();

    /**
     * The bytes of closed tunnels, a UserTunnelStatistics a user.
     */
    List<UserTunnelStatistics> getStatistics();

    /**
     * The bytes of the user's open tunnels by the ingress's location.
     */
    Map<String, Statistics> getOpenConnectionsStatistics(String userId);
}
