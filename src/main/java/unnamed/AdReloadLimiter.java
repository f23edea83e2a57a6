/*
 * Throttles ad reloads per key with a backoff. Each recorded failure moves the key up a table of
 * delays, and canReload allows a reload only once that delay has passed since the last failure.
 * canReload also stores whether the reload was allowed, and recordFailure only advances the count
 * when it was, so failures while waiting do not push the delay further.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdReloadLimiter {

    private final Map<String, AdFailureRecord> failures = new ConcurrentHashMap<>();

    /**
     * Delays in milliseconds, indexed by failCount modulo the table size; failCount 3 waits 10000
     * ms, while failCount 9 wraps to index 0 and waits nothing.
     */
    private final List<Long> retryDelays = Arrays.asList(
            0L, 1000L, 5000L, 10000L, 30000L, 60000L, 120000L, 240000L, 480000L
    );

    private class AdFailureRecord {
        private boolean reloadable = true;
        private int failCount = 1;
        private long lastFailureTime = System.currentTimeMillis();


        @Override
        public String toString() {
            return ", AdFailed (num: " + failCount + ", time: " + lastFailureTime + "). ";
        }
    }


    public final void recordFailure(String key) {
        try {
            AdFailureRecord record = failures.get(key);
            if (record == null) {
                record = new AdFailureRecord();
                failures.put(key, record);
            } else if (record.reloadable) {
                // Counted only when the last canReload allowed a reload; a new key starts at one
                // failure, which means a 1000 ms wait.
                record.failCount++;
                record.lastFailureTime = System.currentTimeMillis();
            }

            long delay = retryDelays.get(record.failCount % retryDelays.size());

            StringBuilder logBuilder = new StringBuilder(key)
                    .append(record.toString())
                    .append("frequency (").append(delay / 1000).append("s)");
            AdLog.debug(logBuilder.toString());
        } catch (Throwable throwable){
            // Could not record AdFailure
        }
    }

    public final void resetFailure(String key) {
        try {
            failures.remove(key);
        } catch (Throwable throwable){
            // Could not remove AdFailure
        }
    }

    public final void clearFailures() {
        try {
            failures.clear();
        } catch (Throwable throwable){
            // Could not clear AdFailures
        }
    }

    public final boolean canReload(String key) {
        boolean result = true;
        try {
            AdFailureRecord record = failures.get(key);
            if (record != null && record.failCount > -1) {
                long delay = retryDelays.get(record.failCount % retryDelays.size());
                long delta = System.currentTimeMillis() - record.lastFailureTime;
                result = delta >= delay;
                record.reloadable = result;
                // After nine failures the count drops to 0, so the next counted failure restarts
                // the backoff at 1000 ms.
                if (record.failCount >= retryDelays.size())
                    record.failCount = 0;
                StringBuilder logBuilder = new StringBuilder(key)
                        .append(record.toString())
                        .append(describeReload(result))
                        .append(" frequency (").append(delay / 1000).append("s)");
                AdLog.debug(logBuilder.toString());
            }
        } catch (Throwable throwable){
            // Could not get AdFailure
        }

        return result;
    }

    private String describeReload(boolean result) {
        return result ? "Ad can reload." : "Ad can't reload.";
    }
}
