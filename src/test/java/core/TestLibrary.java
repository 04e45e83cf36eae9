/*
 * Helpers that start the library on the Robolectric Application and reach into its state. start
 * initialises again with a fresh config, and drain and await wait for the dispatcher's thread.
 * row, put, records and hasRecord write or read table rows directly, bypassing the library's own
 * insert paths.
 */
package core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import event.store.EventDbManager;
import event.store.EventInfo;
import sdk.core.EventDispatcher;

import static org.junit.Assert.assertTrue;

/** Starts the library on the test's Application, as an app would, and waits for its threads. */
public final class TestLibrary {
    public static SdkConfig start(String reportUrl) {
        SdkConfig config = new SdkConfig();
        config.appKey = "test-app";
        config.secretKey = "test-secret";
        config.reportUrl = reportUrl;
        // A helper left open by an earlier start is closed before the library is initialised
        // again.
        if (EventDbManager.InstanceHolder.instance.dbHelper != null) {
            EventDbManager.InstanceHolder.instance.dbHelper.close();
        }
        SdkContext.Holder.INSTANCE.init(RuntimeEnvironment.getApplication(), config);
        // Set so that later dispatched events are stored normally; EventDbManagerTest clears this
        // flag to exercise a process's first event.
        SdkContext.Holder.INSTANCE.eventInserted = true;
        return config;
    }

    public static void drain() throws Exception {
        // The executor has one thread, so an empty task finishes only after everything queued
        // before it; the wait is capped at 10 s.
        EventDispatcher.InstanceHolder.instance.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    public static void await(BooleanSupplier condition) throws Exception {
        // Runs up to 200 rounds of a drain and a 25 ms sleep, at least 5 s in all, then checks the
        // condition once more so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            drain();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static EventInfo row(String name, int state, long ts, int importanceLevel) throws JSONException {
        EventInfo row = new EventInfo();
        row.eventId = UUID.randomUUID().toString();
        row.trackEventName = name;
        row.state = state;
        row.ts = ts;
        row.importanceLevel = importanceLevel;
        // The JSON holds the name and time under _event_name and _ts with empty properties, which
        // is where a loader finds a name the column lacks.
        row.eventData = new JSONObject().put("_event_name", name).put("_ts", ts)
                .put("properties", new JSONObject()).toString();
        return row;
    }

    /** Writes rows straight into a table, in one transaction. */
    public static void put(String table, EventInfo... rows) {
        SQLiteDatabase db = EventDbManager.InstanceHolder.instance.dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (EventInfo row : rows) {
            ContentValues values = new ContentValues();
            // Only these six columns are written; state and importance level come straight from
            // the row, so any state can be planted.
            values.put("eventId", row.eventId);
            values.put("eventData", row.eventData);
            values.put("ts", row.ts);
            values.put("state", row.state);
            values.put("trackEventName", row.trackEventName);
            values.put("importanceLevel", row.importanceLevel);
            db.insert(table, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** The JSON of each diagnostic record, oldest first. */
    public static java.util.List<JSONObject> records() throws Exception {
        // Drained first so records inserted on the dispatcher's thread are in the table.
        drain();
        java.util.List<JSONObject> records = new java.util.ArrayList<>();
        try (Cursor cursor = EventDbManager.InstanceHolder.instance.dbHelper.getReadableDatabase()
                .rawQuery("select eventData from se_record_log order by ts", null)) {
            while (cursor.moveToNext()) {
                records.add(new JSONObject(cursor.getString(0)));
            }
        }
        return records;
    }

    public static boolean hasRecord(int code) throws Exception {
        for (JSONObject record : records()) {
            if (record.getInt("code") == code) {
                return true;
            }
        }
        return false;
    }
}
