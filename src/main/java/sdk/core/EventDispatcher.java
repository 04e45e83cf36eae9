/*
 * Turns dispatched track events into stored rows off the caller's thread. Each event goes to its
 * type's tracker, and a built payload is copied into an EventInfo and inserted. All work queues on
 * one executor, so inserts happen in dispatch order. triggerReport does not store anything; it
 * asks the reporter's pool to run a checked flush.
 */
package sdk.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import event.store.EventDbManager;
import event.store.EventInfo;
import event.track.TrackEvent;
import report.EventReporter;
import report.FlushTask;

/**
 * Builds each tracked event's payload with the tracker of its type and stores it, one event at a
 * time on a thread of its own. An event that comes back without a payload is not stored.
 */
public final class EventDispatcher {
    public static final class InstanceHolder {
        public static final EventDispatcher instance = new EventDispatcher();
    }

    /**
     * One thread, so events are built and inserted in the order dispatch was called; it is public
     * so callers can wait for queued work by submitting an empty task behind it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void dispatch(TrackEvent trackEvent) {
        executor.execute(() -> {
            TrackEvent built = trackEvent.trackEventType.getEventTracker().track(trackEvent);
            if (built == null || built.trackEventData == null) {
                return;
            }
            EventInfo eventInfo = new EventInfo();
            // The payload is stored as its JSON text.
            eventInfo.eventData = built.trackEventData.toString();
            eventInfo.eventId = built.uuid;
            eventInfo.ts = built.trackTime;
            eventInfo.tms = built.elapsedRealtime;
            eventInfo.trackEventName = built.customEventName;
            EventDbManager.InstanceHolder.instance.insertTrackEvent(eventInfo);
        });
    }

    /**
     * Flushes the stored events now, on the reporter's threads.
     */
    public void triggerReport() {
        EventReporter reporter = EventReporter.EventReporterHolder.INSTANCE;
        reporter.threadPool.submit(new FlushTask(reporter, true));
    }
}
