/*
 * Builds the JSON payload for an A/B-test shunt event and attaches it to the given TrackEvent. The
 * name "_abtesting_shunt" is set on both the event and the payload. Base properties are merged
 * with predefinedData, and SDK custom properties are added last. On a JSON error the error is
 * reported and null is returned instead of the event.
 */
package event.track;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import diagnostic.DiagnosticLog;
import core.SdkContext;

public final class AbtestShuntEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        // This is set before the payload is built, so the caller's name is overwritten even when
        // building later fails.
        trackEvent.customEventName = "_abtesting_shunt";

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", 2);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            jSONObject.put("_event_name", "_abtesting_shunt");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            JSONObject mergedProperties = EventPayloads.mergeProperties(baseProperties, trackEvent.predefinedData, false);
            EventPayloads.putProperties(jSONObject, mergedProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (JSONException e) {
            DiagnosticLog.reportError(20001, e.toString(), trackEvent, "SolarEngineSDK.TrackerEventAbtestShunt", "composeProperties()", 0);
            instance.getLogger().error(e);
            jSONObject = null;
        }
        if (jSONObject == null) {
            return null;
        }
        trackEvent.trackEventData = jSONObject;
        // This runs only after trackEventData is set; a failed build returns above and leaves the
        // first-time flag as it was.
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackerEventAbtestShunt", trackEvent.trackEventData.toString());
        return trackEvent;
    }
}
