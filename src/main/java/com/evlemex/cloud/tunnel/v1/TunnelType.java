/*
 * The three tunnel kinds named by the enum's constants.
 */
package com.evlemex.cloud.tunnel.v1;

public enum TunnelType {
    TUNNEL_TYPE_HTTP,
    TUNNEL_TYPE_HTTPS,
    TUNNEL_TYPE_RAW
}
