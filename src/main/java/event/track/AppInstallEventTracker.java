/*
 * Builds the "_appInstall" payload and also records in preferences that an install event has been
 * tracked. It uses _event_type 1 and sends base properties only, so predefinedData is not merged
 * in. A JSONException is reported under code 20001, logged, and returns null before the preference
 * is touched.
 */
package event.track;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import analytics.event.payload.SdkPreferenceUtil;
import common.CommonPropertyUtil;
import diagnostic.DiagnosticLog;
import core.SdkContext;

public final class AppInstallEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        trackEvent.customEventName = "_appInstall";

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", 1);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            jSONObject.put("_event_name", "_appInstall");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            EventPayloads.putProperties(jSONObject, baseProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (JSONException e) {
            DiagnosticLog.reportError(20001, e.toString(), trackEvent, "SolarEngineSDK.TrackerEventAppInstall", "composeProperties()", 0);
            instance.getLogger().error(e);
            jSONObject = null;
        }
        if (jSONObject == null) {
            return null;
        }
        trackEvent.trackEventData = jSONObject;
        // The stored flag is written only when it is still false, and only after a payload was
        // built. A failed build leaves the flag false, so a later successful install event still
        // sets it.
        if (!SdkPreferenceUtil.getBoolean("is_track_appinstall", false)) {
            SdkPreferenceUtil.putBoolean("is_track_appinstall", true);
        }
        // The reset comes after the preference write, so both run only on the success path.
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackerEventAppInstall", trackEvent.trackEventData.toString());
        return trackEvent;
    }
}
