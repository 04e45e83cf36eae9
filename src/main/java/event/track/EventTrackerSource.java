package event.track;

/**
 * Implementations hand out the EventTracker instance that processes their events.
 */
public interface EventTrackerSource {
    EventTracker getEventTracker();
}
