/*
 * Robolectric tests of the event store, run against a local CollectionServer that receives
 * reports. Rows are usually planted with put so their state, time and importance are exact. Trims,
 * loaders, state updates and flushes are then checked by counts and by id order. The library
 * starts with no report URL, so nothing is sent until a test sets reportUrl on the shared config;
 * drain and await wait for the dispatcher's thread before anything is counted.
 */
package event.store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.event.payload.SdkPreferenceUtil;
import collector.CollectionServer;
import core.SdkConfig;
import core.SdkContext;
import event.track.EventType;
import event.track.TrackEvent;
import sdk.core.EventDispatcher;
import sdk.core.ScheduledTimerTask;

import static core.TestLibrary.await;
import static core.TestLibrary.drain;
import static core.TestLibrary.hasRecord;
import static core.TestLibrary.put;
import static core.TestLibrary.row;
import static core.TestLibrary.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventDbManagerTest {
    private final EventDbManager store = EventDbManager.InstanceHolder.instance;
    private CollectionServer collector;
    private SdkConfig config;

    @Before
    public void setUp() throws Exception {
        collector = new CollectionServer();
        // No report URL yet, so flushes send nothing while rows are planted.
        config = start(null);
    }

    @After
    public void tearDown() {
        collector.close();
    }

    @Test
    public void firstEventOfTheProcessIsReportedStoredWhenItsSendFailsAndTrimsOnlyPastTheCap() throws Exception {
        for (int ts = 1; ts <= 150; ts++) {
            put("se_track_event", row("old", 0, ts, 0));
        }
        // A threshold of 20,000 keeps the 150 planted rows from setting off a flush.
        config.reportEventNum = 20_000;
        config.reportUrl = collector.url("/report");
        // The first event of the process goes straight to the collector and is not stored, so the
        // count stays at 150.
        firstEventOfTheProcess();
        assertEquals("level_up", collector.events().get(0).getString("_event_name"));
        assertTrue(SdkContext.Holder.INSTANCE.eventInserted);
        assertEquals(150, store.countTrackEvents());

        // Port 1 refuses the send, so this time the event is stored, giving 151.
        config.reportUrl = "http://127.0.0.1:1/report";
        firstEventOfTheProcess();
        assertEquals(151, store.countTrackEvents());

        EventInfo[] rows = new EventInfo[9_850];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row("old", 0, 151 + i, 0);
        }
        // The table now holds 10,001 rows, past the 10,000 cap.
        put("se_track_event", rows);
        config.reportUrl = collector.url("/report");
        firstEventOfTheProcess();
        drain();
        assertEquals(2, collector.events().size());
        // The 10,001 rows lose the oldest 100 to trim and gain one _delete row, giving 9,902; the
        // sent event itself is not stored.
        assertEquals(10_001 - 100 + 1, store.countTrackEvents());
        // The _delete row is the first pending row loaded.
        assertEquals("_delete", store.loadPendingTrackEvents().get(0).trackEventName);
    }

    private static void firstEventOfTheProcess() throws Exception {
        // Clearing the flag makes the next dispatch take the first-event path.
        SdkContext.Holder.INSTANCE.eventInserted = false;
        EventDispatcher.InstanceHolder.instance.dispatch(
                new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "level_up", null, null));
        drain();
    }

    @Test
    public void storedEventsFlushAtTheThresholdWhichFallsBackToThirty() throws Exception {
        config.reportUrl = collector.url("/report");
        ScheduledTimerTask firstTask = SdkContext.Holder.INSTANCE.flushTimerTask;
        // 29 stored events stay below the default threshold of 30, so nothing is reported after
        // 200 ms.
        for (int i = 1; i < 30; i++) {
            store.insertTrackEvent(row("level_up", 0, i, 0));
        }
        Thread.sleep(200);
        assertEquals(0, collector.reports.size());

        store.insertTrackEvent(row("level_up", 0, 30, 0));
        // The 30th insert sets off a flush that sends all 30 events and removes their rows.
        await(() -> store.countTrackEvents() == 0);
        assertEquals(30, collector.events().size());
        // The flush replaces the timer task with a new one.
        assertNotSame(firstTask, SdkContext.Holder.INSTANCE.flushTimerTask);
    }

    @Test
    public void flushTimerTaskTrimsThenSendsThePendingEventsOnceReportingIsPossible() throws Exception {
        put("se_track_event", row("level_up", 0, 1, 0), row("sent", 2, 2, 0));
        // Run directly: the trim drops the state-2 row, and with no report URL the flush sends
        // nothing.
        SdkContext.Holder.INSTANCE.flushTimerTask.run();
        assertEquals(1, store.countTrackEvents());
        assertEquals(0, collector.reports.size());

        config.reportUrl = collector.url("/report");
        // With a URL set, the pending row is sent and removed within this run.
        SdkContext.Holder.INSTANCE.flushTimerTask.run();
        assertEquals(1, collector.events().size());
        assertEquals(0, store.countTrackEvents());
    }

    @Test
    public void trimDropsSentRowsThenTheOldestHundredPastTenThousand() throws Exception {
        EventInfo[] rows = new EventInfo[10_050];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row("e", 0, i + 1, 0);
        }
        put("se_track_event", rows);
        put("se_track_event", row("sent", 2, 0, 0));

        // Trim drops the one state-2 row, leaving 10,050, then the oldest 100, giving 9,950.
        store.trimTrackEvents();
        assertEquals(9_950, store.countTrackEvents());
        drain();
        // The _delete row appears only after the dispatcher's queue drains, giving 9,951.
        assertEquals(9_951, store.countTrackEvents());

        // 9,951 is under the cap, so a second trim changes nothing.
        store.trimTrackEvents();
        drain();
        assertEquals(9_951, store.countTrackEvents());
    }

    @Test
    public void loadersTakeTheirStatesInTheirOrder() throws Exception {
        EventInfo newest = row("_appInstall", 0, 30, 1);
        EventInfo failed = row("_appInstall", 3, 20, 1);
        EventInfo important = row("e", 0, 10, 0);
        put("se_track_event", newest, failed, important, row("_appInstall", 2, 40, 0));
        // Order: the importance-0 row, then the level-1 state-0 row, then the level-1 state-3 row;
        // the state-2 row is not loaded.
        assertEquals(Arrays.asList(important.eventId, newest.eventId, failed.eventId),
                ids(store.loadPendingTrackEvents()));
        // Both install rows outside state 2 are counted.
        assertEquals(2, store.loadInstallEvents().size());
        assertTrue(store.hasInstallEvent());

        EventInfo oldRecord = row("r", 3, 1, 5);
        EventInfo urgentRecord = row("r", 3, 9, 0);
        EventInfo newRecord = row("r", 0, 2, 5);
        put("se_record_log", oldRecord, urgentRecord, newRecord, row("r", 2, 0, 0));
        // Pending record logs are only the state-3 rows, with the importance-0 record ahead of the
        // importance-5 one; the state-0 record is left out.
        assertEquals(Arrays.asList(urgentRecord.eventId, oldRecord.eventId), ids(store.loadPendingRecordLogs()));
        List<EventInfo> excluding = store.loadRecordLogsExcluding(urgentRecord.eventId);
        // Excluding one id returns the other records outside state 2, here the old one and then
        // the new one.
        assertEquals(Arrays.asList(oldRecord.eventId, newRecord.eventId), ids(excluding));

        put("se_record_log", rowsOf(100));
        // Of 103 records outside state 2, only 99 come back.
        assertEquals(99, store.loadRecordLogsExcluding("").size());
    }

    @Test
    public void loadedRowWithoutANameTakesItFromItsJson() throws Exception {
        EventInfo unnamed = row("named_in_json", 0, 3, 0);
        // A null name in the column makes the loader read it from the JSON.
        unnamed.trackEventName = null;
        put("se_track_event", unnamed);
        assertEquals("named_in_json", store.loadPendingTrackEvents().get(0).trackEventName);
    }

    @Test
    public void stateUpdatesChangeRowsAndObjectsOnlyWhenAllSucceed() throws Exception {
        EventInfo first = row("e", 0, 1, 0);
        EventInfo second = row("e", 0, 2, 0);
        EventInfo broken = row("e", 0, 3, 0);
        put("se_track_event", first, second, broken);
        // A trigger aborts any update of the broken row, so a batch that includes it must fail.
        store.dbHelper.getWritableDatabase().execSQL("create trigger refuse before update on se_track_event "
                + "when old.eventId = '" + broken.eventId + "' begin select raise(abort, 'refused'); end");

        // The failed batch changes neither the rows nor the state of the first object.
        store.updateTrackEventStates(3, Arrays.asList(first, broken));
        assertEquals(0, first.state);
        assertEquals(Arrays.asList(0, 0, 0), states(store.loadPendingTrackEvents()));

        // Without the broken row, the update succeeds and the objects take state 3 as well.
        store.updateTrackEventStates(3, Arrays.asList(first, second));
        assertEquals(3, first.state);
        // The untouched row, still in state 0, loads ahead of the two updated rows.
        assertEquals(Arrays.asList(0, 3, 3), states(store.loadPendingTrackEvents()));

        EventInfo record = row("r", 0, 1, 0);
        put("se_record_log", record, row("r", 0, 2, 0));
        // The record set to state 3 becomes the only pending record log.
        store.updateRecordLogStates(3, Arrays.asList(record));
        assertEquals(Arrays.asList(record.eventId), ids(store.loadPendingRecordLogs()));
    }

    @Test
    public void storedInstallIsFlaggedAndRecorded() throws Exception {
        // Storing an install row sets two preferences and writes a diagnostic record with code
        // 20004.
        store.insertTrackEvent(row("_appInstall", 0, 1, 0));
        assertTrue(SdkPreferenceUtil.getBoolean("install_insert", false));
        assertEquals(201, SdkPreferenceUtil.getInt("install_state", 0));
        assertTrue(hasRecord(20004));
        assertTrue(store.hasInstallEvent());
    }

    @Test
    public void recordLogTrimDropsSentRowsThenEveryRowOfTheHundredOldestTimes() throws Exception {
        put("se_record_log", rowsOf(1_001));
        // A second row at time 100 shares the hundredth-oldest time; the state-2 row at 5,000 is
        // dropped first.
        put("se_record_log", row("r", 0, 100, 0), row("sent", 2, 5_000, 0));
        store.trimRecordLogs();
        // The 1,003 rows lose the sent one and the 101 rows with times 1 to 100, leaving 901.
        assertEquals(901, count("se_record_log"));
    }

    /**
     * Record rows with times 1 to count, all in state 0 and of importance 0.
     */
    private static EventInfo[] rowsOf(int count) throws Exception {
        EventInfo[] rows = new EventInfo[count];
        for (int i = 0; i < count; i++) {
            rows[i] = row("r", 0, i + 1, 0);
        }
        return rows;
    }

    private int count(String table) {
        // The table name is joined into the SQL, because table names cannot be bound as arguments.
        try (android.database.Cursor cursor = store.dbHelper.getReadableDatabase()
                .rawQuery("select count(*) from " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Ids in list order, for comparing load orders.
     */
    private static List<String> ids(List<EventInfo> rows) {
        List<String> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.eventId));
        return ids;
    }

    private static List<Integer> states(List<EventInfo> rows) {
        List<Integer> states = new ArrayList<>();
        rows.forEach(row -> states.add(row.state));
        return states;
    }
}
