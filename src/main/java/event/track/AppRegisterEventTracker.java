/*
 * Builds the "_appReg" registration payload and attaches it to the TrackEvent. The JSON carries
 * trackTime as _ts, uuid as _event_id, _event_type 3, common properties and the name. Base
 * properties merged with predefinedData follow, then SDK custom properties. Any exception is
 * reported under code 20001 and logged, yet the event is still returned with the object built so
 * far.
 */
package event.track;

import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import diagnostic.DiagnosticLog;
import core.SdkContext;

public final class AppRegisterEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        trackEvent.customEventName = "_appReg";

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", 3);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            jSONObject.put("_event_name", "_appReg");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            JSONObject mergedProperties = EventPayloads.mergeProperties(baseProperties, trackEvent.predefinedData, false);
            EventPayloads.putProperties(jSONObject, mergedProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (Exception e) {
            DiagnosticLog.reportError(20001, e.toString(), trackEvent, "SolarEngineSDK.TrackerEventAppRegister", "composeProperties()", 0);
            instance.getLogger().error(e);
        }

        // This runs on both paths, so the first-time flag is reset even when building failed.
        trackEvent.trackEventData = jSONObject;
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackerEventAppRegister", trackEvent.trackEventData.toString());
        return trackEvent;
    }
}
