/*
 * Default tracker that returns each event as it was given.
 */
package event.track;

/**
 * Base of the event trackers: track builds an event's payload, and trackKeepingFirstTimeFlag is
 * the entry that leaves the first-time flag as it is. Both hand the event back unchanged unless a
 * tracker overrides them.
 */
public class EventTracker {
    public TrackEvent track(TrackEvent trackEvent) {
        return trackEvent;
    }

    public TrackEvent trackKeepingFirstTimeFlag(TrackEvent trackEvent) {
        // Goes through track, so a subclass that overrides only track changes both entries.
        return track(trackEvent);
    }
}
