/*
 * Builds the "_appStart" payload and attaches it to the TrackEvent. Like the install and end
 * events, it uses _event_type 1 and sends base properties only, leaving predefinedData out. A
 * JSONException is reported under code 20001, logged, and returns null; in that case neither
 * trackEventData nor the first-time flag changes.
 */
package event.track;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import diagnostic.DiagnosticLog;
import core.SdkContext;

public final class AppStartEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        trackEvent.customEventName = "_appStart";

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", 1);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            // The fixed name is put after common properties, so if those contained an _event_name
            // key, this value replaces it.
            jSONObject.put("_event_name", "_appStart");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            EventPayloads.putProperties(jSONObject, baseProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (JSONException e) {
            DiagnosticLog.reportError(20001, e.toString(), trackEvent, "SolarEngineSDK.TrackerEventAppStart", "composeProperties()", 0);
            instance.getLogger().error(e);
            jSONObject = null;
        }
        if (jSONObject == null) {
            return null;
        }
        trackEvent.trackEventData = jSONObject;
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackerEventAppStart", trackEvent.trackEventData.toString());
        return trackEvent;
    }
}
