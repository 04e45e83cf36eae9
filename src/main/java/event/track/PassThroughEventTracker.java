/*
 * Returns the given event unchanged, building no payload and resetting no flag.
 */
package event.track;

public final class PassThroughEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        return trackEvent;
    }
}
