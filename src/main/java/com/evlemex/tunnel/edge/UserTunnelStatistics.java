package com.evlemex.tunnel.edge;

import com.evlemex.tunnel.Statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bytes of a user's closed tunnels by the ingress's location.
 */
public class UserTunnelStatistics {
    private final String userId;
    private final Map<String, Statistics> stats = new ConcurrentHashMap<>();

    public UserTunnelStatistics(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Statistics> getStats() {
        return stats;
    }
}
