/*
 * Tests the reporter that sends stored events to the collector over HTTP: batch bodies and
 * headers, the _si signature, send duration, removal of sent rows, install bookkeeping and
 * attribution, failure handling and unreadable rows. Each test starts a CollectionServer on
 * loopback and passes its /report URL to start. It points attributionUrl at the same server's
 * /attribution, and closes the server afterward. Rows are written into se_track_event with
 * TestLibrary.put and read through the EventDbManager singleton. Assertions check what the
 * collector received as well as what stays in the store and in preferences.
 */
package report;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.event.payload.SdkPreferenceUtil;
import collector.CollectionServer;
import core.SdkConfig;
import core.SdkContext;
import event.store.EventDbManager;
import event.store.EventInfo;
import util.SecurityUtils;

import static core.TestLibrary.await;
import static core.TestLibrary.hasRecord;
import static core.TestLibrary.put;
import static core.TestLibrary.row;
import static core.TestLibrary.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    private final EventReporter reporter = EventReporter.EventReporterHolder.INSTANCE;
    private final EventDbManager store = EventDbManager.InstanceHolder.instance;
    private CollectionServer collector;
    private SdkConfig config;

    @Before
    public void setUp() throws Exception {
        collector = new CollectionServer();
        config = start(collector.url("/report"));
        // Attribution requests go to the same local server, which answers from the install events
        // it has already received.
        config.attributionUrl = collector.url("/attribution");
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port before the next test starts another one.
        collector.close();
    }

    @Test
    public void batchGoesOutSignedAndTimedWithHeadersAndItsRowsAreRemoved() throws Exception {
        // The rows carry timestamps 1000 and 2000. The assertions below expect the first row's
        // payload at index 1 of the posted array.
        EventInfo first = event("_appStart", 1_000);
        put("se_track_event", first, event("level_up", 2_000));

        long before = System.currentTimeMillis();
        reporter.sendBatch(store.loadPendingTrackEvents());

        CollectionServer.Report report = collector.reports.get(0);
        assertEquals("test-app", report.appId);
        assertEquals("1.2.8.3", report.sdkVersion);
        JSONObject sent = report.events.getJSONObject(1);
        // The sign text joins the present keys in name order as key=value& pairs, here _appkey,
        // _event_id, _event_name and _ts, and is signed with the secret test-secret.
        String signText = "_appkey=test-app&_event_id=" + first.eventId + "&_event_name=_appStart&_ts=1000&";
        assertEquals(SecurityUtils.sign(signText, "test-secret"), sent.getJSONObject("properties").getString("_si"));
        // The value must lie between send start minus 1000 and send end minus 1000, that is, send
        // time less the event's _ts of 1000.
        long duration = sent.getJSONObject("custom_properties").getLong("send_event_duration");
        assertTrue(duration >= before - 1_000 && duration <= System.currentTimeMillis() - 1_000);
        // Sent rows are deleted, so the table ends up empty.
        assertEquals(0, store.countTrackEvents());
    }

    @Test
    public void firstInstallReportedDoesItsBookkeepingOnceAndAsksForAttribution() throws Exception {
        EventInfo install = event("_appInstall", 1_000);
        // One install sent alone is posted, sets install_send, and stores install_state 202 along
        // with the first attribution request time. It also caches the attribution answer holding
        // this install's event id and records diagnostic 20006.
        reporter.sendEvent(install);

        assertEquals(1, collector.events().size());
        assertTrue(SdkPreferenceUtil.getBoolean("install_send", false));
        assertEquals(202, SdkPreferenceUtil.getInt("install_state", 0));
        assertTrue(SdkPreferenceUtil.getLong("first_request_attr_time", 0) > 0);
        JSONObject attribution = new JSONObject(SdkPreferenceUtil.getString("attribution_cache"));
        assertEquals(install.eventId, attribution.getString("install_event_id"));
        assertTrue(hasRecord(20006));

        // After install_state is reset to 0, a second install is still posted, but the state stays
        // 0.
        SdkPreferenceUtil.putInt("install_state", 0);
        reporter.sendEvent(event("_appInstall", 2_000));
        assertEquals(2, collector.events().size());
        assertEquals(0, SdkPreferenceUtil.getInt("install_state", 0));
    }

    @Test
    public void refusedOrFailedBatchLeavesItsRowsFailedAndRecordsTheInstallFailure() throws Exception {
        // Two failure paths. One is a path the collector has no context for, where the JDK
        // HttpServer answers 404; the other is a port with nothing listening.
        for (String url : Arrays.asList(collector.url("/refused"), "http://127.0.0.1:1/report")) {
            config.reportUrl = url;
            put("se_track_event", event("_appInstall", 1_000));
            reporter.sendBatch(store.loadPendingTrackEvents());
            // Rows that failed to go out stay in the store with state 3.
            for (EventInfo row : store.loadPendingTrackEvents()) {
                assertEquals(3, row.state);
            }
        }
        // Both rows remain, install_state becomes 102, diagnostics 20007 and 20003 are written,
        // and install_send stays false.
        assertEquals(2, store.countTrackEvents());
        assertEquals(102, SdkPreferenceUtil.getInt("install_state", 0));
        assertTrue(hasRecord(20007));
        assertTrue(hasRecord(20003));
        assertFalse(SdkPreferenceUtil.getBoolean("install_send", false));
    }

    @Test
    public void signedTextKeepsItsKeyOrderAndLeavesEmptyKeysOut() throws Exception {
        // Keys are put in out of order to show that the sign text sorts them by name.
        JSONObject full = new JSONObject().put("_visitor_id", "v").put("_ts", 5).put("_session_id", "s")
                .put("_event_name", "e").put("_event_id", "i").put("_distinct_id", "d").put("_appkey", "k")
                .put("_account_id", "a");
        assertEquals(SecurityUtils.sign("_account_id=a&_appkey=k&_distinct_id=d&_event_id=i&_event_name=e&_session_id=s&_ts=5&_visitor_id=v",
                "test-secret"), reporter.buildSignText(full));
        // An empty _appkey is left out, and a missing _ts is signed as _ts=0.
        assertEquals(SecurityUtils.sign("_ts=0&", "test-secret"), reporter.buildSignText(new JSONObject().put("_appkey", "")));
        // For a type -1 sdkRCRequestCost event with no app key, YOUR_APP_KEY is signed in its
        // place.
        JSONObject requestCost = new JSONObject().put("_event_type", -1).put("_event_name", "sdkRCRequestCost");
        assertEquals(SecurityUtils.sign("_appkey=YOUR_APP_KEY&_event_name=sdkRCRequestCost&_ts=0&", "test-secret"),
                reporter.buildSignText(requestCost));
        assertNotEquals(reporter.buildSignText(full), reporter.buildSignText(full.put("_ts", 6)));

        // After the SDK is initialized again with a new default SdkConfig, the result is an empty
        // string.
        SdkContext.Holder.INSTANCE.init(RuntimeEnvironment.getApplication(), new SdkConfig());
        assertEquals("", reporter.buildSignText(full));
    }

    @Test
    public void eventThatCannotBeReadIsLeftOutOfTheBodyButRemovedWithTheBatch() throws Exception {
        // A row whose eventData is not JSON is left out of the posted body. Even so, the whole
        // batch is removed from the store and diagnostic 20001 is written.
        EventInfo unreadable = event("broken", 1_000);
        unreadable.eventData = "{not json";
        put("se_track_event", unreadable, event("level_up", 2_000));

        reporter.sendBatch(new ArrayList<>(store.loadPendingTrackEvents()));

        // The test waits until the collector holds one report before it checks the store and the
        // diagnostics.
        await(() -> collector.reports.size() == 1);
        assertEquals(1, collector.events().size());
        assertEquals(0, store.countTrackEvents());
        assertTrue(hasRecord(20001));
    }

    /**
     * TestLibrary.row builds the row from the name and timestamp. _appkey test-app and the row's
     * own eventId are then written into its JSON payload.
     */
    private static EventInfo event(String name, long ts) throws Exception {
        EventInfo event = row(name, 0, ts, 0);
        JSONObject data = new JSONObject(event.eventData).put("_appkey", "test-app").put("_event_id", event.eventId);
        event.eventData = data.toString();
        return event;
    }
}
