/*
 * Runs one flush of pending track events. It makes an optional permission check, then loads and
 * sends every pending row under a static lock, so flushes from the timer and from the reporter's
 * pool never overlap.
 */
package report;

import java.util.ArrayList;

import common.CommonPropertyUtil;
import event.store.EventDbManager;
import event.store.EventInfo;

/**
 * Sends the pending track events in one batch. With checkReport it first asks whether the library
 * may report; without, the caller has asked already.
 */
public final class FlushTask implements Runnable {
    /** One flush at a time, so that no row is sent twice. */
    private static final Object FLUSH_LOCK = new Object();
    private final EventReporter reporter;
    private final boolean checkReport;

    public FlushTask(EventReporter reporter, boolean checkReport) {
        this.reporter = reporter;
        this.checkReport = checkReport;
    }

    @Override
    public void run() {
        // Checked before the lock is taken, so a refused task never waits behind a running flush.
        if (checkReport && !CommonPropertyUtil.canReport()) {
            return;
        }
        synchronized (FLUSH_LOCK) {
            ArrayList<EventInfo> events = EventDbManager.InstanceHolder.instance.loadPendingTrackEvents();
            if (!events.isEmpty()) {
                reporter.sendBatch(events);
            }
        }
    }
}
