/*
 * Builds the "_appCrash" payload with _event_type 2 and stores it in trackEventData before the
 * first-time flag is reset. Keys go in this order: envelope fields, common properties, the name,
 * base properties merged with predefinedData, then SDK custom properties.
 */
package event.track;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import core.SdkContext;

public final class AppCrashEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        trackEvent.customEventName = "_appCrash";

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", 2);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            jSONObject.put("_event_name", "_appCrash");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            JSONObject mergedProperties = EventPayloads.mergeProperties(baseProperties, trackEvent.predefinedData, false);
            EventPayloads.putProperties(jSONObject, mergedProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (JSONException e) {
            // A JSONException is only logged, with no diagnostic report, and the object keeps any
            // keys put before the failure. So the method never returns null and still attaches
            // that partial payload.
            instance.getLogger().error(e);
        }
        trackEvent.trackEventData = jSONObject;
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackEventAppCrash", trackEvent.trackEventData.toString());
        return trackEvent;
    }
}
