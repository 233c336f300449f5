/*
 * Keeps two running byte totals, one per direction, in atomic counters so event-loop threads can
 * add to them concurrently; each add updates the two counters one after the other.
 */
package com.evlemex.tunnel;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes carried, each way.
 */
public class Statistics {
    private final AtomicLong bytesToEgress = new AtomicLong();
    private final AtomicLong bytesToIngress = new AtomicLong();

    public long getBytesToEgress() {
        return bytesToEgress.get();
    }

    public long getBytesToIngress() {
        return bytesToIngress.get();
    }

    public void add(long toEgress, long toIngress) {
        bytesToEgress.addAndGet(toEgress);
        bytesToIngress.addAndGet(toIngress);
    }
}
