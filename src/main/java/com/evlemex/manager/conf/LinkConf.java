package com.evlemex.manager.conf;

/**
 * The location configuration that the cloud sends to the link.
 */
public class LinkConf {
    private Long createdTime;
    private long delayThreshold;

    public Long getCreatedTime() {
        return createdTime;
    }

    public long getDelayThreshold() {
        return delayThreshold;
    }
}
