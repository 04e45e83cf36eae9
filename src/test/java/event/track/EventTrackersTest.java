/*
 * Tests, under Robolectric, how each event type's tracker turns a TrackEvent into its JSON
 * payload. The payload covers event name and type code, preset properties such as app version and
 * channel, first-time and first-day flags, ad-limit and consent keys, stored user properties,
 * install-only fields and timer durations. setUp calls TestLibrary.start with a null argument and
 * keeps the returned SdkConfig, which tests then change directly before tracking. Most checks go
 * through build, which asks a type for its own tracker and returns the tracked event's
 * trackEventData. The last tests cover the EventUtils and EventPayloads helpers and the impression
 * diagnostic record.
 */
package event.track;

import android.Manifest;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import analytics.event.payload.EventPayloads;
import analytics.event.payload.EventUtils;
import analytics.event.payload.SdkPreferenceUtil;
import core.PresetPropertyStore;
import core.SdkConfig;
import core.SdkContext;
import event.store.EventDbManager;
import http.RequestHeader;
import model.ReportPhase;
import sdk.core.EventDispatcher;
import support.TimeTracker;

import static core.TestLibrary.drain;
import static core.TestLibrary.records;
import static core.TestLibrary.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventTrackersTest {
    /**
     * Tests change fields such as channel, firstTime, gdprArea and adPersonalizationEnabled on
     * this object without calling start again, and the next tracked payload already reflects them.
     */
    private SdkConfig config;

    @Before
    public void setUp() {
        config = start(null);
        // AppInstall preset properties start as null, so install payloads carry preset keys only
        // where a test sets them, as installCarriesItsOwnFields does.
        PresetPropertyStore.Holder.INSTANCE.setPresetProperties(ReportPhase.AppInstall, null);
    }

    @Test
    public void dispatchedEventIsBuiltByItsTypesTrackerAndStored() throws Exception {
        config.channel = "store-x";
        // The event goes through the dispatcher rather than straight to a tracker, so the test
        // also covers the handoff to the event store. drain is called before the pending rows are
        // read back.
        EventDispatcher.InstanceHolder.instance.dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE,
                "", new JSONObject().put("_pay_amount", 4.99), new JSONObject().put("difficulty", "hard")));
        drain();

        // eventData is the stored payload as a JSON string, so it is parsed again before any field
        // is checked.
        JSONObject stored = new JSONObject(EventDbManager.InstanceHolder.instance.loadPendingTrackEvents().get(0).eventData);
        // A purchase is stored under the fixed name _appPur with type code 3, and takes the app
        // key test-app from the started SDK.
        assertEquals("_appPur", stored.getString("_event_name"));
        assertEquals(3, stored.getInt("_event_type"));
        assertEquals("test-app", stored.getString("_appkey"));
        // properties holds the predefined _pay_amount next to the preset app version, package name
        // and app name. It also holds the channel that was set on the config just before dispatch.
        JSONObject properties = stored.getJSONObject("properties");
        assertEquals(4.99, properties.getDouble("_pay_amount"), 0);
        assertEquals("1.0", properties.getString("_app_version"));
        assertEquals("com.mivadex.massagevibratorforwomen", properties.getString("_package_name"));
        assertEquals("Game", properties.getString("_app_name"));
        assertEquals("store-x", properties.getString("_channel"));
        // The fourth constructor argument ends up under custom_properties, apart from the
        // predefined properties.
        assertEquals("hard", stored.getJSONObject("custom_properties").getString("difficulty"));
    }

    @Test
    public void everyTypeHandsOutTheTrackerOfItsEvent() {
        for (EventType type : EventType.values()) {
            // Null predefined and custom properties must not make any tracker fail. Every type is
            // built with the name "named" so the name handling can be told apart.
            TrackEvent built = type.getEventTracker().track(new TrackEvent(type, "named", null, null));
            // SDK record and user-set types build no payload at all. Custom and timer events take
            // the name passed in. Every other type ignores that name and uses its fixed typeName.
            if (type == EventType.TRACK_EVENT_TYPE_SDK_RECORD || type == EventType.TRACK_EVENT_TYPE_USER_SET) {
                assertNull(built.trackEventData);
            } else if (type == EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT || type == EventType.TRACK_EVENT_TYPE_TIMER_EVENT) {
                assertEquals("named", built.trackEventData.optString("_event_name"));
            } else {
                assertEquals(type.typeName, built.trackEventData.optString("_event_name"));
            }
        }
    }

    @Test
    public void customEventsTakeOnlyPaymentKeysWhileOthersMergeAll() throws Exception {
        // The predefined object mixes a payment key with a game key, to show which keys each kind
        // of tracker keeps.
        JSONObject predefined = new JSONObject().put("_pay_amount", 5).put("level", 3);
        // A custom event gets type code 4 and keeps only _pay_amount, so level is dropped.
        JSONObject custom = build(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "level_complete", predefined);
        assertEquals(4, custom.getInt("_event_type"));
        assertEquals(5, custom.getJSONObject("properties").getInt("_pay_amount"));
        assertFalse(custom.getJSONObject("properties").has("level"));

        // The name sdkRCRequestCost turns a custom event into type -1, with _log_count 0 in its
        // properties.
        JSONObject requestCost = build(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "sdkRCRequestCost", null);
        assertEquals(-1, requestCost.getInt("_event_type"));
        assertEquals(0, requestCost.getJSONObject("properties").getInt("_log_count"));

        // Non-custom trackers, such as the crash tracker, merge every predefined key, level
        // included.
        JSONObject crash = build(EventType.TRACK_EVENT_TYPE_APPLICATION_CRASH, "", predefined);
        assertEquals(3, crash.getJSONObject("properties").getInt("level"));

        // A custom event with a null name makes track return null instead of a TrackEvent.
        assertNull(new CustomEventTracker().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, null, null, null)));
    }

    @Test
    public void appEndResetsTheFirstTimeFlagThroughROnly() {
        AppEndEventTracker tracker = new AppEndEventTracker();
        // trackKeepingFirstTimeFlag builds the _appEnd payload but leaves the _appEnd preference
        // at its default of true.
        assertEquals("_appEnd", tracker.trackKeepingFirstTimeFlag(new TrackEvent(0)).trackEventData.optString("_event_name"));
        assertTrue(SdkPreferenceUtil.getBoolean("_appEnd", true));
        // A plain track clears that preference. After that, the next _appEnd payload reports
        // _is_first_time false.
        tracker.track(new TrackEvent(0));
        assertFalse(SdkPreferenceUtil.getBoolean("_appEnd", true));
        assertFalse(tracker.track(new TrackEvent(0)).trackEventData.optJSONObject("properties").optBoolean("_is_first_time"));
    }

    @Test
    public void firstTimeAndFirstDayFollowTheirBranches() throws Exception {
        // A click's _is_first_time follows config.firstTime as it stands when the event is
        // tracked.
        config.firstTime = true;
        build(EventType.TRACK_EVENT_TYPE_APPLICATION_CLICK, "", null);
        assertTrue(properties(EventType.TRACK_EVENT_TYPE_APPLICATION_CLICK).getBoolean("_is_first_time"));

        config.firstTime = false;
        assertFalse(properties(EventType.TRACK_EVENT_TYPE_APPLICATION_CLICK).getBoolean("_is_first_time"));
        // With firstTime false, custom and start events still report _is_first_day true while
        // their time falls inside the current day range.
        assertTrue(build(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "level_up", null)
                .getJSONObject("properties").getBoolean("_is_first_day"));
        assertTrue(properties(EventType.TRACK_EVENT_TYPE_APPLICATION_START).getBoolean("_is_first_day"));
        TrackEvent nextDay = new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_START, "", null, null);
        // A start event timed one millisecond past the end of SdkContext's day range reports
        // _is_first_day false.
        nextDay.trackTime = SdkContext.Holder.INSTANCE.getDayRange().end + 1;
        assertFalse(nextDay.trackEventType.getEventTracker().track(nextDay).trackEventData
                .getJSONObject("properties").getBoolean("_is_first_day"));

        // A start three days past the first one: every event type reports a later day.
        SdkPreferenceUtil.putLong("first_start_time", System.currentTimeMillis() - Duration.ofDays(3).toMillis());
        // start is called again after first_start_time is backdated, so the tracks below run after
        // a restart that sees the older value. Custom, login and start events then all report
        // false.
        start(null);
        assertFalse(build(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "level_up", null)
                .getJSONObject("properties").getBoolean("_is_first_day"));
        assertFalse(properties(EventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN).getBoolean("_is_first_day"));
        assertFalse(properties(EventType.TRACK_EVENT_TYPE_APPLICATION_START).getBoolean("_is_first_day"));
    }

    @Test
    public void adLimitStatesAndConsentKeysFollowTheSettings() throws Exception {
        // Outside a GDPR area, with gaidLimitState "1" and limit_ad_tracking 0, custom_properties
        // carries the GAID state as set and the Amazon state "close", and no personalization key
        // is added.
        SdkContext.Holder.INSTANCE.getDeviceInfo().gaidLimitState = "1";
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 0);
        JSONObject outside = build(EventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN, "", null);
        assertEquals("1", outside.getJSONObject("custom_properties").getString("gaidLimitSolarEngineState"));
        assertEquals("close", outside.getJSONObject("custom_properties").getString("amazonIdLimitSolarEngineState"));
        assertFalse(outside.getJSONObject("properties").has("_ad_personalization_enabled"));

        // Inside a GDPR area the limit-state keys disappear. properties instead gain
        // _ad_personalization_enabled and _isGDPRArea, taken from the config.
        config.gdprArea = true;
        config.adPersonalizationEnabled = true;
        JSONObject inside = build(EventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN, "", null);
        assertFalse(inside.getJSONObject("custom_properties").has("gaidLimitSolarEngineState"));
        assertTrue(inside.getJSONObject("properties").getBoolean("_ad_personalization_enabled"));
        assertTrue(inside.getJSONObject("properties").getBoolean("_isGDPRArea"));
    }

    @Test
    public void storedUserPropertiesGoIntoCustomPropertiesUnlessMalformed() throws Exception {
        // The se_user_property preference is parsed as JSON, and its keys are merged into
        // custom_properties.
        SdkPreferenceUtil.putString("se_user_property", "{\"vip\":true}");
        assertTrue(build(EventType.TRACK_EVENT_TYPE_APPLICATION_ORDER, "", null).getJSONObject("custom_properties").getBoolean("vip"));
        // Text that does not parse does not fail the build. The order payload then has no
        // custom_properties object at all.
        SdkPreferenceUtil.putString("se_user_property", "{vip");
        assertFalse(build(EventType.TRACK_EVENT_TYPE_APPLICATION_ORDER, "", null).has("custom_properties"));
    }

    @Test
    public void installCarriesItsOwnFields() throws Exception {
        // The install payload copies turl_id from preferences as _turl_id. The AppInstall presets
        // go into custom_properties next to get_gaid_duration and sdk_set_up_time, and
        // is_track_appinstall is set.
        SdkPreferenceUtil.putString("turl_id", "turl-1");
        PresetPropertyStore.Holder.INSTANCE.setPresetProperties(ReportPhase.AppInstall, new JSONObject().put("campaign", "x"));
        JSONObject install = build(EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL, "", null);
        assertEquals("turl-1", install.getJSONObject("properties").getString("_turl_id"));
        JSONObject custom = install.getJSONObject("custom_properties");
        assertEquals("x", custom.getString("campaign"));
        assertTrue(custom.has("get_gaid_duration") && custom.has("sdk_set_up_time"));
        assertTrue(SdkPreferenceUtil.getBoolean("is_track_appinstall", false));
        // A start event carries no _turl_id, so that field belongs to the install payload alone.
        assertFalse(build(EventType.TRACK_EVENT_TYPE_APPLICATION_START, "", null).getJSONObject("properties").has("_turl_id"));
    }

    @Test
    public void timerEventCarriesTheTimeSinceItsStart() throws Exception {
        // The test expects exactly 2500. idleFor moves Robolectric's simulated clock by that
        // amount without waiting in real time, and the timer event named loading reports the
        // elapsed time as _duration.
        TimeTracker.Holder.INSTANCE.start("loading");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500));
        JSONObject timed = build(EventType.TRACK_EVENT_TYPE_TIMER_EVENT, "loading", null);
        assertEquals(2_500, timed.getJSONObject("properties").getLong("_duration"));
    }

    @Test
    public void helpersBuildHeadersArraysAndCustomProperties() throws Exception {
        // The header takes the app id and SDK version from the started SDK. An empty app id comes
        // out as null rather than an empty string.
        RequestHeader header = EventUtils.buildRequestHeader();
        assertEquals("test-app", header.appId);
        assertEquals("1.2.8.3", header.sdkVersion);
        SdkContext.Holder.INSTANCE.appId = "";
        assertNull(EventUtils.buildRequestHeader().appId);

        // Splitting on commas does not trim, so "a, b," gives ["a"," b"] and the trailing empty
        // piece is dropped. An empty string gives null.
        assertEquals(new JSONArray().put("a").put(" b").toString(), EventUtils.toJsonArray("a, b,").toString());
        assertNull(EventUtils.toJsonArray(""));

        // The result is false for a null context, and false until ACCESS_NETWORK_STATE is granted
        // through the shadow application.
        assertFalse(EventUtils.hasNetworkPermission(null));
        assertFalse(EventUtils.hasNetworkPermission(RuntimeEnvironment.getApplication()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(EventUtils.hasNetworkPermission(RuntimeEnvironment.getApplication()));

        SdkContext.Holder.INSTANCE.getDeviceInfo().gaidLimitState = "0";
        JSONObject event = new JSONObject();
        // Even with null extras, putCustomProperties writes custom_properties holding the GAID
        // limit state "0" and nothing else.
        EventPayloads.putCustomProperties(event, null);
        assertEquals("{\"gaidLimitSolarEngineState\":\"0\"}", event.getJSONObject("custom_properties").toString());
        // A second call with extras leaves key k readable in the same custom_properties object.
        EventPayloads.putCustomProperties(event, new JSONObject().put("k", 1));
        assertEquals(1, event.getJSONObject("custom_properties").getInt("k"));
    }

    @Test
    public void impressionDiagnosticIsRecordedOnlyWithAnEcpm() throws Exception {
        // Only this impression has _ad_ecpm. Of the two reports, exactly one diagnostic with code
        // 20024 is recorded, and its message is JSON carrying the ecpm 2.5.
        TrackEvent impression = new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, "",
                new JSONObject().put("_event_id", "imp-1").put("_currency_type", "USD").put("_ad_ecpm", 2.5), null);
        EventUtils.reportAppImpression(impression);
        EventUtils.reportAppImpression(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, "",
                new JSONObject().put("_event_id", "imp-2"), null));

        assertEquals(1, records().size());
        JSONObject record = records().get(0);
        assertEquals(20024, record.getInt("code"));
        assertEquals(2.5, new JSONObject(record.getString("message")).getDouble("_ad_ecpm"), 0);
    }

    /**
     * The type supplies its own tracker, and the custom properties are always null. Only the
     * payload JSON is returned, and it is null for the SDK record and user-set types.
     */
    private static JSONObject build(EventType type, String name, JSONObject predefined) {
        return type.getEventTracker().track(new TrackEvent(type, name, predefined, null)).trackEventData;
    }

    /**
     * getJSONObject throws when properties is missing, so a type that builds no properties fails
     * the test instead of passing quietly.
     */
    private static JSONObject properties(EventType type) throws Exception {
        return build(type, "", null).getJSONObject("properties");
    }
}
