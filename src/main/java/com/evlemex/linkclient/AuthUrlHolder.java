/*
 * Holds the auth URL, peering URL and two IP strings for the client, starting with the COP realm
 * values. setTcopRealm and setCopRealm replace all four together. setCopUrl and setPeeringUrl each
 * override one URL and leave the IPs as the realm set them. A later realm switch overwrites such
 * overrides, so switch realm first and override after.
 */
package com.evlemex.linkclient;

public class AuthUrlHolder {

    private static final String TCOP_URL = "https://tcop.example/portal/cop/auth";
    private static final String TCOP_PEERING = "wss://g2.example:443/link";
    private static final String TCOP_IP = "203.0.113.10";
    private static final String TCOP_PEERING_IP = "203.0.113.11";

    private static final String COP_URL = "https://cop.example/portal/cop/auth";
    private static final String COP_IP = "203.0.113.20";
    private static final String COP_PEERING = "wss://peering.example:443/link";
    private static final String COP_PEERING_IP = "203.0.113.21";

    /**
     * Defaults equal the COP realm, so setCopRealm on a fresh holder changes nothing.
     */
    private String copUrl = COP_URL;
    private String peeringUrl = COP_PEERING;
    private String copIp = COP_IP;
    private String peeringIp = COP_PEERING_IP;

    public void setTcopRealm() {
        this.copUrl = TCOP_URL;
        this.peeringUrl = TCOP_PEERING;
        this.copIp = TCOP_IP;
        this.peeringIp = TCOP_PEERING_IP;
    }

    public void setCopRealm() {
        this.copUrl = COP_URL;
        this.peeringUrl = COP_PEERING;
        this.copIp = COP_IP;
        this.peeringIp = COP_PEERING_IP;
    }

    public String getCopUrl() {
        return copUrl;
    }

    public String getPeeringUrl() {
        return peeringUrl;
    }

    public void setCopUrl(String copUrl) {
        this.copUrl = copUrl;
    }

    public void setPeeringUrl(String peeringUrl) {
        this.peeringUrl = peeringUrl;
    }

    public String getCopIp() {
        return copIp;
    }

    public String getPeeringIp() {
        return peeringIp;
    }
}
