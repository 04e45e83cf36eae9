package android.support.v4.media;

import event.track.TrackEvent;

/**
 * Base of the event trackers: R builds an event's payload and Q is the variant entry. Both hand
 * the event back unchanged unless a tracker overrides them.
 */
public class a_2 {
    public TrackEvent R(TrackEvent trackEvent) {
        return trackEvent;
    }

    public TrackEvent Q(TrackEvent trackEvent) {
        return R(trackEvent);
    }
}
