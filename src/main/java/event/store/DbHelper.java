/*
 * Opens sdk_events.db at schema version 1 and creates two tables with the same columns the first
 * time the file is made.
 */
package event.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event store: tracked events in se_track_event, diagnostic records in se_record_log.
 */
public final class DbHelper extends SQLiteOpenHelper {
    /**
     * One column list for both tables, matching EventInfo's fields; eventId is the primary key, so
     * a second row with the same id is a conflict.
     */
    private static final String COLUMNS = "(eventId text primary key, eventData text, ts integer, "
            + "state integer default 0, tms integer, trackEventName text, importanceLevel integer default 0)";

    public DbHelper(Context context) {
        // onCreate runs only when the file does not exist yet; no CursorFactory is given.
        super(context, "sdk_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table se_track_event " + COLUMNS);
        db.execSQL("create table se_record_log " + COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
