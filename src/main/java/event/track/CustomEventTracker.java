/*
 * Builds the payload for an event whose name comes from the caller instead of being fixed. The
 * name is taken from customEventName as set on the event, and _event_type is chosen from that
 * name. Base properties are merged with predefinedData using true as the last argument, where each
 * fixed-name tracker here that merges passes false. Any exception is logged and returns null.
 */
package event.track;

import org.json.JSONObject;

import analytics.event.payload.EventPayloads;
import common.CommonPropertyUtil;
import core.SdkContext;

public final class CustomEventTracker extends EventTracker {
    @Override
    public final TrackEvent track(TrackEvent trackEvent) {
        SdkContext instance = SdkContext.Holder.INSTANCE;

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("_type", "event");
            jSONObject.put("_ts", trackEvent.trackTime);
            jSONObject.put("_event_id", trackEvent.uuid);
            // Example: a name of "sdkRCRequestCost" gives _event_type -1, and any other name gives
            // 4. A null name throws here, is caught below, and yields null.
            if (trackEvent.customEventName.equals("sdkRCRequestCost")) {
                jSONObject.put("_event_type", -1);
            } else {
                jSONObject.put("_event_type", 4);
            }
            CommonPropertyUtil.putCommonProperties(jSONObject, trackEvent);
            jSONObject.put("_event_name", trackEvent.customEventName);

            JSONObject baseProperties = EventPayloads.buildBaseProperties(trackEvent);
            JSONObject mergedProperties = EventPayloads.mergeProperties(baseProperties, trackEvent.predefinedData, true);
            EventPayloads.putProperties(jSONObject, mergedProperties);

            EventPayloads.putSdkCustomProperties(jSONObject, trackEvent);
        } catch (Exception e) {
            instance.getLogger().error(e);
            jSONObject = null;
        }
        if (jSONObject == null) {
            return null;
        }
        trackEvent.trackEventData = jSONObject;
        EventPayloads.resetFirstTimeFlag(trackEvent);
        instance.getLogger().debug("SolarEngineSDK.TrackerEventCustomEvent", trackEvent.trackEventData.toString());
        return trackEvent;
    }
}
