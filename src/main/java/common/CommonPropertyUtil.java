/*
 * Adds the properties every event shares and decides whether events may be reported, both from the
 * single SdkContext.
 */
package common;

import org.json.JSONException;
import org.json.JSONObject;

import core.SdkContext;
import event.track.TrackEvent;
import model.DeviceInfo;
import util.ObjectUtils;

public final class CommonPropertyUtil {
    /**
     * The keys that every event carries: the app key and, where the device has one, its id.
     */
    public static void putCommonProperties(JSONObject eventJson, TrackEvent trackEvent) throws JSONException {
        SdkContext sdkContext = SdkContext.Holder.INSTANCE;
        // org.json drops a key put with a null value, so settings without an appKey leave _appkey
        // out.
        eventJson.put("_appkey", sdkContext.sdkConfig.appKey);
        DeviceInfo deviceInfo = sdkContext.getDeviceInfo();
        // Device info is null until SdkContext.init, and _distinct_id is then left out; a null id
        // is dropped by org.json as well.
        if (ObjectUtils.isNotNull(deviceInfo)) {
            eventJson.put("_distinct_id", deviceInfo.getDeviceUniqueId());
        }
    }

    /**
     * Events are reported once the library is started with a report URL.
     */
    public static boolean canReport() {
        SdkContext sdkContext = SdkContext.Holder.INSTANCE;
        // Before init the context is null and the default settings hold no report URL, so this is
        // false.
        return sdkContext.context != null && ObjectUtils.isNotEmpty(sdkContext.sdkConfig.reportUrl);
    }
}
