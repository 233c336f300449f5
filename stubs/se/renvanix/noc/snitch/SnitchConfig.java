// Stand-in for the se.renvanix snitch library, written from its callers here.
package se.renvanix.noc.snitch;

import java.util.concurrent.TimeUnit;

public class SnitchConfig {
    private long reportIntervalMs = TimeUnit.MINUTES.toMillis(1);

    public void setReportInterval(long interval, TimeUnit timeUnit) {
        this.reportIntervalMs = timeUnit.toMillis(interval);
    }
}
