/*
 * Builds the "_delete" payload with _event_type -1 and base properties only, so predefinedData is
 * not sent. It then appends SDK custom properties and attaches the result. A JSONException is only
 * logged, with no diagnostic report, and returns null before anything is attached.
 */
package event.track;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import core.SdkContext;

public final class DeleteEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        // The name is set up front, so the event is renamed even when null is returned.
        trackEvent.customEventName = "_delete";

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", -1);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            jSONObject.put("_event_name", "_delete");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            EventPayloads.putProperties(jSONObject, baseProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (JSONException e) {
            instance.getLogger().error(e);
            jSONObject = null;
        }
        if (jSONObject == null) {
            return null;
        }
        trackEvent.trackEventData = jSONObject;
        // This is reached only on success, after trackEventData is set.
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackerEventDelete", trackEvent.trackEventData.toString());

        return trackEvent;
    }
}
