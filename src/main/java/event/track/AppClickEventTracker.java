/*
 * Builds the "_appClick" event payload (_event_type 3) and stores it in trackEventData. It uses
 * the TrackEvent's time and id, common properties, base properties, predefinedData and SDK custom
 * properties. A JSON build failure is only logged, with no diagnostic report, and the method
 * returns null.
 */
package event.track;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import core.SdkContext;

public final class AppClickEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        trackEvent.customEventName = "_appClick";

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", 3);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            jSONObject.put("_event_name", "_appClick");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            // false is the same flag the other fixed-name trackers pass when merging; only the
            // custom event tracker passes true.
            JSONObject mergedProperties = EventPayloads.mergeProperties(baseProperties, trackEvent.predefinedData, false);
            EventPayloads.putProperties(jSONObject, mergedProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (JSONException e) {
            instance.getLogger().error(e);
            jSONObject = null;
        }
        if (jSONObject == null) {
            return null;
        }
        trackEvent.trackEventData = jSONObject;
        // The first-time flag is reset only on success, after the payload is attached.
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackerEventAppClick", trackEvent.trackEventData.toString());
        return trackEvent;
    }
}
