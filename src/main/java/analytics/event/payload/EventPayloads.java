/*
 * Assembles the JSON pieces of an outgoing event from SDK-wide state in the SdkContext singleton,
 * stored preferences and device and config info. buildBaseProperties returns the built-in property
 * object for one TrackEvent. putSdkCustomProperties, putCustomProperties and putProperties each
 * write a fresh object into a caller-supplied post body. copyProperties and mergeProperties copy
 * keys between JSON objects, with later keys overwriting earlier ones. JSONExceptions are logged
 * through the context logger rather than thrown, so callers get whatever was filled in before the
 * failure. resetFirstTimeFlag clears the per-event-name flag that buildBaseProperties reads for
 * "_is_first_time", so calling it before building reports false.
 */
package analytics.event.payload;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.PresetPropertyStore;
import core.SdkConfig;
import core.SdkContext;
import event.track.EventType;
import event.track.TrackEvent;
import model.DeviceInfo;
import model.ReportPhase;
import support.OaidSupport;
import support.TimeTracker;
import util.ObjectUtils;

public final class EventPayloads {

    /**
     * When mergeProperties filters, these are the only keys it takes from the extra object. Every other
     * key there is dropped.
     */
    public static final ArrayList<String> paymentPropertyKeys = new ArrayList<String>() {
        {
            add("_pay_amount");
            add("_currency_type");
        }
    };
    /**
     * Lifecycle types for which buildBaseProperties, outside the SDK's first-time state, derives
     * "_is_first_day" from the context's day range instead of from a stored flag.
     */
    public static final ArrayList<EventType> appLifecycleEventTypes =
            new ArrayList<EventType>() {
                {
                    add(EventType.TRACK_EVENT_TYPE_APPLICATION_START);
                    add(EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL);
                    add(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE);
                    add(EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION);
                }
            };

    /**
     * The boolean stored under the event's customEventName reads true by default and is set false
     * once, so later buildBaseProperties calls report "_is_first_time" false; writing only while
     * it is still true avoids repeated preference writes.
     */
    public static void resetFirstTimeFlag(TrackEvent trackEvent) {
        /* 内置属性中的_is_first_time字段值 */
        String firstTimeFlag = trackEvent.customEventName;
        if (SdkPreferenceUtil.getBoolean(firstTimeFlag, true)) {
            SdkPreferenceUtil.putBoolean(firstTimeFlag, false);
        }
    }

    /**
     * Returns a new object on each call; context may be null, in which case screen and app lookups
     * receive null, density stays 0.0 and the package name key is left out. If a put throws
     * JSONException, the exception is logged and keys after the failing put are absent.
     */
    public static JSONObject buildBaseProperties(TrackEvent trackEvent) {
        SdkContext sdkContext = SdkContext.Holder.INSTANCE;
        Context context = sdkContext.context;
        JSONObject reportProperties = new JSONObject();
        try {
            /* 内置属性 start */
            /* 系统语言 */
            reportProperties.put("_language", Locale.getDefault().getLanguage());
            /* 语言 */
            reportProperties.put("_locale", AppInfoUtils.getLocale());
            /* 时区 */
            reportProperties.put("_time_zone", AppInfoUtils.getTimeZone());
            reportProperties.put("_log_count", trackEvent.logCount);
            /* 厂商 */
            reportProperties.put("_manufacturer", SdkPreferenceUtil.getDeviceValue("manufacturer"));
            /* 系统平台 */
            reportProperties.put("_platform", 1);
            /* 系统版本 */
            reportProperties.put("_os_version", SdkPreferenceUtil.getDeviceValue("os_version"));
            /* 屏幕高 */
            reportProperties.put("_screen_height", AppInfoUtils.getScreenHeight(context));
            /* 屏幕宽 */
            reportProperties.put("_screen_width", AppInfoUtils.getScreenWidth(context));
            /* 屏幕密度 */
            float density = 0.0F;
            if (context != null) {
                density = context.getResources().getDisplayMetrics().density;
            }
            reportProperties.put("_density", density);
            /* 设备品牌型号*/
            reportProperties.put("_device_model", SdkPreferenceUtil.getDeviceValue("device_modle"));
            /* 设备类型 1手机 2平板 */
            reportProperties.put(
                    "_device_type",
                    AppInfoUtils.isTablet(context) ? 2 : 1);
            /* 网络状态 */
            reportProperties.put("_network_type", NetworkUtils.getNetworkType(context));
            /* app版本 */
            reportProperties.put("_app_version", AppInfoUtils.getAppVersion(context));
            /* app版本号 */
            reportProperties.put("_app_version_code", String.valueOf(AppInfoUtils.getAppVersionCode(context)));
            /* 包名 */
            reportProperties.put("_package_name", context == null ? null : context.getPackageName());
            /* appName */
            reportProperties.put("_app_name", AppInfoUtils.getAppName(context));
            /* 渠道号 */
            String channel = sdkContext.getAppConfig().getChannel();
            // A configured channel wins; an empty or null one falls back to the AppInfoUtils
            // lookup.
            reportProperties.put("_channel", TextUtils.isEmpty(channel) ? AppInfoUtils.getChannel(context) : channel);
            /* 不同端标识 */
            reportProperties.put("_lib", 1);
            /* SDK版本号 */
            reportProperties.put("_lib_version", "1.2.8.3");

            // Optional keys, added only when the stored string is non-empty.
            String combinationId =
                    SdkPreferenceUtil.getString("combination_id");
            if (!TextUtils.isEmpty(combinationId)) {
                reportProperties.put("_combination_id", combinationId);
            }
            String groupIdList = SdkPreferenceUtil.getString("group_id_list");
            if (!TextUtils.isEmpty(groupIdList)) {
                // The stored value is comma-separated and becomes an array of strings, e.g. "3,7"
                // gives ["3","7"]; a null result skips the key.
                JSONArray jsonArray = EventUtils.toJsonArray(groupIdList);
                if (ObjectUtils.isNotNull(jsonArray)) {
                    reportProperties.put("_group_id_list", jsonArray);
                }
            }
            String experimentGroupId =
                    SdkPreferenceUtil.getString("experiments_group_id_list");
            if (!TextUtils.isEmpty(experimentGroupId)) {
                JSONArray jsonArray = EventUtils.toJsonArray(experimentGroupId);
                if (ObjectUtils.isNotNull(jsonArray)) {
                    reportProperties.put("_experiment_group_id_list", jsonArray);
                }
            }
            EventType trackEventType = trackEvent.trackEventType;
            // Timer events subtract the start time TimeTracker holds for the same event name from
            // SystemClock.elapsedRealtime(), in milliseconds, e.g. start 10000 and now 12500 give
            // 2500. Quit events carry a precomputed duration, and other types get no "_duration".
            if (trackEventType == EventType.TRACK_EVENT_TYPE_TIMER_EVENT) {
                long duration =
                        SystemClock.elapsedRealtime()
                                - TimeTracker.Holder.INSTANCE.getStartTime(trackEvent.customEventName);
                reportProperties.put("_duration", duration);
            } else if (trackEventType == EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT) {
                reportProperties.put("_duration", trackEvent.duration);
            }

            SdkConfig sdkConfig = sdkContext.sdkConfig;
            // When the config marks the first run, both flags are forced true for every event
            // type. Otherwise "_is_first_time" comes from the per-event-name preference, which
            // stays true until resetFirstTimeFlag clears it, and "_is_first_day" comes from a
            // stored flag for ordinary events or from the day range for lifecycle types.
            if (sdkConfig.firstTime) {
                reportProperties.put("_is_first_time", true);
                reportProperties.put("_is_first_day", true);
            } else {
                if (!appLifecycleEventTypes.contains(trackEventType)) {
                    reportProperties.put(
                            "_is_first_time", SdkPreferenceUtil.getBoolean(trackEvent.customEventName, true));
                    boolean isFirstDay = SdkPreferenceUtil.getBoolean("is_frist_day", true);
                    reportProperties.put("_is_first_day", isFirstDay);
                } else {
                    reportProperties.put(
                            "_is_first_time", SdkPreferenceUtil.getBoolean(trackEvent.customEventName, true));
                    /* 上报首日数据 */
                    long lowTime = sdkContext.getDayRange().start;
                    long highTime = sdkContext.getDayRange().end;
                    long currentReportTime = trackEvent.trackTime;
                    // Both bounds are inclusive: with a range of 1000 to 5000, a trackTime of 5000
                    // gives true and 5001 gives false.
                    boolean isFirstDay = lowTime <= currentReportTime && currentReportTime <= highTime;
                    reportProperties.put("_is_first_day", isFirstDay);
                }
            }

            // The GDPR flag is always sent, while the two ad consent values are nullable Booleans
            // put only when set, so an unset value stays distinguishable from false.
            reportProperties.put("_isGDPRArea", sdkConfig.gdprArea);
            Boolean adPersonalization = sdkConfig.adPersonalizationEnabled;
            if (ObjectUtils.isNotNull(adPersonalization)) {
                reportProperties.put("_ad_personalization_enabled", adPersonalization);
            }
            Boolean adUserData = sdkConfig.adUserDataEnabled;
            if (ObjectUtils.isNotNull(adUserData)) {
                reportProperties.put("_ad_user_data_enabled", adUserData);
            }

            reportProperties.put("_coppa_enabled", sdkConfig.isCoppaEnabled());
            reportProperties.put("_kidsapp_enabled", sdkConfig.isKidsApp());

            /* DeviceInfo中的属性 */
            DeviceInfo deviceInfo = sdkContext.getDeviceInfo();
            // Install-only fields. The referrer is put when non-empty, and the id prefers the live
            // device info's unique id, falling back to the stored "turl_id" when that is empty;
            // either is put only if non-empty.
            if (ObjectUtils.isNotNull(deviceInfo)
                    && trackEvent.trackEventType == EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL) {
                /* appInstallReferrer */
                String appInstallReferrer = deviceInfo.metaInstallReferrer;
                if (ObjectUtils.isNotEmpty(appInstallReferrer)) {
                    reportProperties.put("_meta_install_referrer", appInstallReferrer);
                }
                if (trackEvent.trackEventType.typeName.equals("_appInstall")) {
                    /* turl_id */
                    String deviceIdFromContext = sdkContext.getDeviceInfo().getDeviceUniqueId();
                    if (TextUtils.isEmpty(deviceIdFromContext)) {
                        deviceIdFromContext =
                                SdkPreferenceUtil.getString("turl_id");
                    }
                    if (ObjectUtils.isNotEmpty(deviceIdFromContext)) {
                        reportProperties.put("_turl_id", deviceIdFromContext);
                    }
                }
            }
            /* 内置属性 end */
        } catch (JSONException e) {
            // Logged rather than rethrown, so the partially filled object is still returned.
            sdkContext.getLogger().error(e);
        }
        return reportProperties;
    }

    /**
     * Builds "custom_properties" and writes it into eventPostBody. Sources are layered in this
     * order so later ones overwrite keys of the same name: stored user properties parsed from the
     * "se_user_property" JSON string, preset properties for the matching report phase, the event's
     * customData, then ad-tracking states outside GDPR areas and install timing metrics. Any
     * exception, including malformed stored JSON, is logged and leaves eventPostBody without the
     * key.
     */
    public static void putSdkCustomProperties(
            JSONObject eventPostBody, TrackEvent reportEventInfo) {
        SdkContext sdkContext = SdkContext.Holder.INSTANCE;
        JSONObject customProperties = new JSONObject();
        try {
            /* SdkPreference中存入的用户预置属性 */
            JSONObject userProperties;
            String userPropertyJsonStr =
                    SdkPreferenceUtil.getString("se_user_property");
            if (TextUtils.isEmpty(userPropertyJsonStr)) {
                userProperties = new JSONObject();
            } else {
                userProperties = new JSONObject(userPropertyJsonStr);
            }

            Iterator<String> it = userProperties.keys();
            while (it.hasNext()) {
                String key = it.next();
                customProperties.put(key, userProperties.get(key));
            }

            /* 设置预制属性 从专门的存储数据结构中读出 */
            switch (reportEventInfo.trackEventType) {
                case TRACK_EVENT_TYPE_APPLICATION_START:
                    copyProperties(
                            PresetPropertyStore.Holder.INSTANCE.getPresetProperties(ReportPhase.AppStart),
                            customProperties);
                    break;
                case TRACK_EVENT_TYPE_APPLICATION_QUIT:
                    copyProperties(
                            PresetPropertyStore.Holder.INSTANCE.getPresetProperties(ReportPhase.AppEnd),
                            customProperties);
                    break;
                case TRACK_EVENT_TYPE_APPLICATION_INSTALL:
                    copyProperties(
                            PresetPropertyStore.Holder.INSTANCE.getPresetProperties(ReportPhase.AppInstall),
                            customProperties);
                    break;
            }

            /* 设备广告信息 */
            JSONObject deviceRegionData = reportEventInfo.customData;
            if (ObjectUtils.isNotNull(deviceRegionData)) {
                copyProperties(deviceRegionData, customProperties);
            }

            /* 非GDPR区域才收集 */
            DeviceInfo deviceInfo = sdkContext.getDeviceInfo();
            SdkConfig sdkConfig = sdkContext.sdkConfig;
            // Ad identifier limit states are collected only when the config says the device is
            // outside a GDPR area.
            if (!sdkConfig.gdprArea) {
                String gaidLimitState = deviceInfo.gaidLimitState;
                if (ObjectUtils.isNotEmpty(gaidLimitState) && ObjectUtils.isNotNull(gaidLimitState)) {
                    customProperties.put("gaidLimitSolarEngineState", gaidLimitState);
                }
                if (OaidSupport.isOaidSupported()) {
                    String oaidLimitState = deviceInfo.oaidLimitState;
                    if (ObjectUtils.isNotEmpty(oaidLimitState)) {
                        customProperties.put("oaidLimitSolarEngineState", oaidLimitState);
                    }
                }
                /* limit_ad_tracking为0时为true，读取失败时为null */
                Boolean amazonAdvertisingIdSupported;
                // Reads the system secure setting "limit_ad_tracking": 0 maps to true and is
                // reported as "close", any other value as "open". If the setting is missing,
                // getInt throws and the value stays null, so the key is omitted.
                try {
                    amazonAdvertisingIdSupported =
                            Settings.Secure.getInt(sdkContext.context.getContentResolver(), "limit_ad_tracking") == 0;
                } catch (Exception e) {
                    sdkContext.getLogger().log("SolarEngineSDK.DomainSameDeviceUtil", "Not supporting obtaining AmazonId");
                    amazonAdvertisingIdSupported = null;
                }
                if (ObjectUtils.isNotNull(amazonAdvertisingIdSupported)) {
                    customProperties.put(
                            "amazonIdLimitSolarEngineState",
                            (amazonAdvertisingIdSupported) ? "close" : "open");
                }
            }
            /* 安装设备相关耗时信息 */
            if (reportEventInfo.trackEventType == EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL) {
                if (OaidSupport.isOaidSupported()) {
                    customProperties.put("get_oaid_duration", deviceInfo.oaidDuration);
                    customProperties.put("oaid_retry_times", deviceInfo.oaidRetryTimes);
                } else {
                    customProperties.put("get_gaid_duration", (deviceInfo.gaidDuration));
                    customProperties.put("gaid_retry_times", (deviceInfo.gaidRetryTimes));
                }
                customProperties.put("sdk_set_up_time", sdkContext.sdkSetUpTime);
                customProperties.put(
                        "getDeferredDeeplinkDuration", sdkContext.getDayRange().getDeferredDeepLinkDuration());
            }
            eventPostBody.put("custom_properties", customProperties);
        } catch (Exception e) {
            sdkContext.getLogger().error(e);
        }
    }

    /**
     * Copies every key of src into dest, overwriting keys that already exist there; a null src is
     * a no-op. If a JSONException stops the loop, keys copied so far remain.
     */
    public static void copyProperties(JSONObject src, JSONObject dest) {
        if (src == null) {
            return;
        }
        try {
            Iterator<String> it = src.keys();
            while (it.hasNext()) {
                String key = it.next();
                dest.put(key, src.get(key));
            }
        } catch (JSONException e) {
            SdkContext.Holder.INSTANCE.getLogger().error(e);
        }
    }

    /**
     * Stores a new object under "properties", replacing any earlier value. filterProperties must
     * not be null, since only JSONException is caught here.
     */
    public static void putProperties(JSONObject postEvent, JSONObject filterProperties) {
        JSONObject properties = new JSONObject();
        try {
            Iterator<String> it = filterProperties.keys();
            String key;
            while (it.hasNext()) {
                key = it.next();
                properties.put(key, filterProperties.get(key));
            }
            postEvent.put("properties", properties);
        } catch (JSONException e) {
            SdkContext.Holder.INSTANCE.getLogger().error(e);
        }
    }

    /**
     * Writes "custom_properties" from presetData (null allowed), adding only the GAID and OAID
     * limit states and only outside GDPR areas, with none of the user, phase or install layers
     * that putSdkCustomProperties adds.
     */
    public static void putCustomProperties(JSONObject postEvent, JSONObject presetData) {
        SdkContext sdkContext = SdkContext.Holder.INSTANCE;
        JSONObject customData = new JSONObject();
        try {
            if (ObjectUtils.isNotNull(presetData)) {
                Iterator<String> it = presetData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    customData.put(key, presetData.get(key));
                }
            }
            DeviceInfo deviceInfo = sdkContext.getDeviceInfo();
            String gaidLimitState = deviceInfo.gaidLimitState;
            if (!sdkContext.sdkConfig.gdprArea) {
                if (ObjectUtils.isNotEmpty(gaidLimitState)) {
                    customData.put("gaidLimitSolarEngineState", gaidLimitState);
                }
                if (OaidSupport.isOaidSupported()) {
                    String oaidLimitState = deviceInfo.oaidLimitState;
                    if (ObjectUtils.isNotEmpty(oaidLimitState)) {
                        customData.put("oaidLimitSolarEngineState", oaidLimitState);
                    }
                }
            }
            postEvent.put("custom_properties", customData);
        } catch (JSONException e) {
            sdkContext.getLogger().error(e);
        }
    }

    /**
     * Returns a new object, leaving both inputs unmodified: all keys of src first, then keys of
     * extra overwriting on a clash. With filtering, only keys in paymentPropertyKeys are taken
     * from extra. Example: src {a:1,_pay_amount:5} and extra {_pay_amount:9,b:2} give
     * {a:1,_pay_amount:9} when filtered and also include b:2 otherwise. src must be non-null;
     * extra may be null.
     */
    public static JSONObject mergeProperties(JSONObject src, JSONObject extra, boolean isFilterPaymentData) {
        JSONObject merged = new JSONObject();
        try {
            Iterator<String> it = src.keys();
            while (it.hasNext()) {
                String key = it.next();
                merged.put(key, src.get(key));
            }
            if (extra != null) {
                Iterator<String> extraIt = extra.keys();
                while (extraIt.hasNext()) {
                    String key = extraIt.next();
                    Object value = extra.get(key);
                    if (isFilterPaymentData) {
                        if (paymentPropertyKeys.contains(key)) {
                            merged.put(key, value);
                        }
                    } else {
                        merged.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            SdkContext.Holder.INSTANCE.getLogger().error(e);
        }
        return merged;
    }
}
