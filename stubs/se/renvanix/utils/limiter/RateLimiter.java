// Stand-in for the se.renvanix rate limiter, written from its callers here.
package se.renvanix.utils.limiter;

/**
 * Runs the given work at most once a period; the first call runs.
 */
public class RateLimiter {
    private final long periodMs;
    private long lastRun;
    private boolean hasRun;

    public RateLimiter(long periodMs) {
        this.periodMs = periodMs;
    }

    public void limit(Runnable runnable) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (hasRun && now - lastRun < periodMs) {
                return;
            }
            hasRun = true;
            lastRun = now;
        }
        runnable.run();
    }
}
