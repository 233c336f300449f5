// Stand-in for the se.renvanix poller library, written from its callers here: one scheduler thread.
package se.renvanix.fiona.poller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One per JVM. Work scheduled before startThePollerWithoutWatchdog waits for the start.
 */
public class Poller {
    private static final Logger logger = LoggerFactory.getLogger(Poller.class);
    private static final Poller INSTANCE = new Poller();

    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "poller");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean started;

    public static Poller getInstance() {
        return INSTANCE;
    }

    public synchronized void startThePollerWithoutWatchdog() {
        if (!started) {
            started = true;
            waiting.forEach(Runnable::run);
            waiting.clear();
        }
    }

    public Executor getAsExecutor() {
        return runnable -> whenStarted(() -> scheduler.execute(() -> runLogged(runnable)));
    }

    /**
     * Runs the task every periodMs after delayMs; a run that throws is logged and the schedule goes
     * on. Returns a handle whose cancel is effective once the poller started.
     */
    public Runnable scheduleAtFixedRate(Runnable runnable, long delayMs, long periodMs) {
        List<ScheduledFuture<?>> future = new ArrayList<>();
        whenStarted(() -> future.add(scheduler.scheduleAtFixedRate(() -> runLogged(runnable), delayMs, periodMs, TimeUnit.MILLISECONDS)));
        return () -> future.forEach(f -> f.cancel(false));
    }

    private synchronized void whenStarted(Runnable runnable) {
        if (started) {
            runnable.run();
        } else {
            waiting.add(runnable);
        }
    }

    private void runLogged(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            logger.error("Polled task failed", e);
        }
    }
}
