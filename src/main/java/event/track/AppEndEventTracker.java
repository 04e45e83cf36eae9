package event.track;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import diagnostic.DiagnosticLog;
import core.SdkContext;

/**
 * Builds the "_appEnd" payload through two entry points that differ only in whether the first-time
 * flag is reset.
 */
public final class AppEndEventTracker extends EventTracker {
    /**
     * Same payload as track, but the first-time flag is left untouched. Returns null if the payload
     * cannot be built.
     */
    @Override
    public final TrackEvent trackKeepingFirstTimeFlag(TrackEvent trackEvent) {
        trackEvent.customEventName = "_appEnd";
        JSONObject payload = composeProperties(trackEvent);
        if (payload == null) {
            return null;
        }
        trackEvent.trackEventData = payload;
        SdkContext.Holder.INSTANCE.getLogger().debug("SolarEngineSDK.TrackerEventAppEnd", trackEvent.trackEventData.toString());
        return trackEvent;
    }

    /**
     * Unlike trackKeepingFirstTimeFlag, resets the first-time flag, and only after the payload is attached.
     */
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        trackEvent.customEventName = "_appEnd";
        JSONObject payload = composeProperties(trackEvent);
        if (payload == null) {
            return null;
        }
        trackEvent.trackEventData = payload;
        EventPayloads.resetFirstTimeFlag(trackEvent);
        SdkContext.Holder.INSTANCE.getLogger().debug("SolarEngineSDK.TrackerEventAppEnd", trackEvent.trackEventData.toString());
        return trackEvent;
    }

    /**
     * Shared by both entry points. Uses _event_type 1 and sends base properties only, so
     * predefinedData is not included. A JSON error is reported with code 20001, logged, and returns
     * null.
     */
    public final JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject jSONObject = new JSONObject();

        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            jSONObject.put("_event_type", 1);
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            // Put after the common properties, so a same-named key from them is replaced.
            jSONObject.put("_event_name", "_appEnd");

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            // The base object itself is sent; nothing is merged into it.
            EventPayloads.putProperties(jSONObject, baseProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (JSONException e) {
            DiagnosticLog.reportError(20001, e.toString(), trackEvent, "SolarEngineSDK.TrackerEventAppEnd", "composeProperties()", 0);

            SdkContext.Holder.INSTANCE.getLogger().error(e);
            jSONObject = null;
        }
        return jSONObject;
    }
}
