/*
 * Flushes periodically on a Timer: the constructor schedules the task itself, and each run trims
 * both tables before a checked flush.
 */
package sdk.core;

import java.util.Timer;
import java.util.TimerTask;

import event.store.EventDbManager;
import report.EventReporter;
import report.FlushTask;

/**
 * The periodic flush, scheduled on its timer when made: every period it trims both tables and
 * flushes the pending events.
 */
public final class ScheduledTimerTask extends TimerTask {
    private static final long PERIOD_MS = 30_000;

    public ScheduledTimerTask(Timer timer) {
        // Delay and period are both 30 s, so the first run comes 30 s after construction.
        timer.schedule(this, PERIOD_MS, PERIOD_MS);
    }

    @Override
    public void run() {
        EventDbManager eventDbManager = EventDbManager.InstanceHolder.instance;
        eventDbManager.trimTrackEvents();
        eventDbManager.trimRecordLogs();
        EventReporter reporter = EventReporter.EventReporterHolder.INSTANCE;
        // Runs on the timer's thread, not on the reporter's pool.
        new FlushTask(reporter, true).run();
    }
}
