/*
 * Static helpers for event reporting: a request header carrying the app id, platform and SDK
 * version; a diagnostic report summarizing an ad impression; a check for the network-state
 * permission; and conversion of a comma-separated id string into a JSONArray, which
 * buildBaseProperties uses for group lists.
 */
package analytics.event.payload;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import core.SdkContext;
import diagnostic.DiagnosticLog;
import event.track.TrackEvent;
import http.RequestHeader;
import util.ObjectUtils;

/**
 * Properties and Static Utils of Event
 *
 */
public final class EventUtils {

    /**
     * appId is set only when the context holds a non-empty one; otherwise the header keeps
     * whatever the RequestHeader constructor gave it.
     */
    public static RequestHeader buildRequestHeader() {
        String appId = SdkContext.Holder.INSTANCE.appId;
        RequestHeader header = new RequestHeader(1);
        if (ObjectUtils.isNotEmpty(appId)) {
            header.appId = appId;
        }

        header.platform = "android";
        header.sdkVersion = "1.2.8.3";
        return header;
    }

    /**
     * Reads event id, currency type and eCPM from predefinedData and reports them as diagnostic
     * code 20024. Missing string keys become "" through optString. A missing or non-numeric
     * "_ad_ecpm" yields NaN, which JSONObject.put rejects; the exception is swallowed, properties
     * stays null, and nothing is reported.
     */
    public static void reportAppImpression(TrackEvent trackEvent) {
        if (ObjectUtils.isNotNull(trackEvent)) {
            JSONObject properties = null;
            if (ObjectUtils.isNotNull(trackEvent)) {
                JSONObject impressionProperties = new JSONObject();
                try {
                    JSONObject predefinedData = trackEvent.predefinedData;
                    String eventId = null, currencyType = null;
                    double adEcpm = 0;
                    if (ObjectUtils.isNotNull(predefinedData)) {
                        eventId = predefinedData.optString("_event_id");
                        currencyType = predefinedData.optString("_currency_type");
                        adEcpm = predefinedData.optDouble("_ad_ecpm");
                    }
                    impressionProperties.put("_event_id", eventId);
                    impressionProperties.put("_currency_type", currencyType);
                    impressionProperties.put("_ad_ecpm", adEcpm);
                    properties = impressionProperties;
                } catch (Exception ignored) {

                }
            }
            if (ObjectUtils.isNotNull(properties)) {
                DiagnosticLog.reportError(20024,properties.toString(),null,"SolarEngineSDK.Util","sendAppImpCreate()",0);
            }
        }
    }

    /**
     * A null context counts as having no permission.
     */
    public static boolean hasNetworkPermission(Context context) {
        if (context == null) {
            return false;
        }
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static final HashSet<Object> cachedSet = new HashSet<>();

    /**
     * Splits on commas without trimming, so "a, b" gives ["a"," b"]. String.split drops trailing
     * empty parts, so "a,b," gives ["a","b"] while ",a" gives ["","a"]. Null or empty input
     * returns null.
     */
    public static JSONArray toJsonArray(String groupIdList) {
        if (TextUtils.isEmpty(groupIdList)) {
            return null;
        }

        try {
            JSONArray array = new JSONArray();
            String[] split = groupIdList.split(",");
            if (split.length > 0) {
                for (int i = 0; i < split.length; i++) {
                    array.put(split[i]);
                }
            }
            return array;
        } catch (Exception e) {
            SdkContext.Holder.INSTANCE.getLogger().error(e);
        }

        return null;
    }
}
