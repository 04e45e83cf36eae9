package event.track;

import android.support.v4.media.a_2;

/**
 * Returns the same event unchanged; no payload is built or attached here.
 */
public final class PassThroughEventTracker extends a_2 {
    @Override
    public final TrackEvent R(TrackEvent trackEvent) {
        return trackEvent;
    }
}
