package event.track;

import android.support.v4.media.a_2;

/**
 * Implementations hand out the a_2 instance that processes their events.
 */
public interface EventTrackerSource {
    a_2 getEventTracker();
}
