/*
 * Records a start time for each event name and returns it later, so a caller can measure durations
 * on the elapsed-realtime clock.
 */
package support;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start times of timed events by event name, on the monotonic clock.
 */
public final class TimeTracker {
    public static final class Holder {
        public static final TimeTracker INSTANCE = new TimeTracker();
    }

    /**
     * Concurrent, so starts and reads may come from different threads; a repeated start of a name
     * overwrites the earlier time.
     */
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public void start(String eventName) {
        startTimes.put(eventName, SystemClock.elapsedRealtime());
    }

    /**
     * An event that was never started starts now, so its duration is 0.
     */
    public long getStartTime(String eventName) {
        Long startTime = startTimes.get(eventName);
        return startTime == null ? SystemClock.elapsedRealtime() : startTime;
    }
}
