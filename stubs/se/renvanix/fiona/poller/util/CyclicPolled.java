// Stand-in for the se.renvanix poller library's cyclic task, written from its callers here.
package se.renvanix.fiona.poller.util;

import se.renvanix.fiona.poller.Poller;

/**
 * Runs a task on the poller every period, starting after a delay.
 */
public class CyclicPolled {
    private final Poller poller;
    private final Runnable runnable;
    private final long periodMs;
    private Runnable cancel;

    public CyclicPolled(Poller poller, Runnable runnable, long periodMs) {
        this.poller = poller;
        this.runnable = runnable;
        this.periodMs = periodMs;
    }

    public synchronized void startWithDelay(long delayMs) {
        if (cancel == null) {
            cancel = poller.scheduleAtFixedRate(runnable, delayMs, periodMs);
        }
    }

    public synchronized void stop() {
        if (cancel != null) {
            cancel.run();
            cancel = null;
        }
    }
}
