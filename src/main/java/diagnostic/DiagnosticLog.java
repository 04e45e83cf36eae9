/*
 * Turns errors and event notes into rows of se_record_log. reportError and reportEventLog take the
 * event name and id from a TrackEvent or an EventInfo, and record builds the row: a JSON of code,
 * message, tag, method and event id, a new UUID, both clocks and the importance level. The insert
 * is queued on the dispatcher's executor, so the row exists only once that executor has run it.
 * prepareLoadedEvent fills a missing name on rows read back from the store.
 */
package diagnostic;

import android.os.SystemClock;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import core.SdkContext;
import event.store.EventDbManager;
import event.store.EventInfo;
import event.track.TrackEvent;
import sdk.core.EventDispatcher;

/**
 * The library's diagnostic records, kept in se_record_log. A record is written on the
 * dispatcher's thread, after the caller's own database work is over.
 */
public final class DiagnosticLog {
    public static void reportError(int code, String message, TrackEvent trackEvent, String tag, String method,
                                   int importanceLevel) {
        // A null TrackEvent still writes a record, with no name and no event id.
        record(code, message, trackEvent == null ? null : trackEvent.customEventName,
                trackEvent == null ? null : trackEvent.uuid, tag, method, importanceLevel);
    }

    public static void reportEventLog(int code, String message, EventInfo eventInfo, String tag, String method) {
        // Event-log records always get importance level 0.
        record(code, message, eventInfo == null ? null : eventInfo.trackEventName,
                eventInfo == null ? null : eventInfo.eventId, tag, method, 0);
    }

    /**
     * A loaded row without a name takes the _event_name of its JSON.
     */
    public static void prepareLoadedEvent(EventInfo eventInfo) {
        // Rows that already have a name, or have no data to read one from, are left alone.
        if (!TextUtils.isEmpty(eventInfo.trackEventName) || TextUtils.isEmpty(eventInfo.eventData)) {
            return;
        }
        try {
            // Without an _event_name key, optString returns the fallback null, and the name stays
            // null.
            eventInfo.trackEventName = new JSONObject(eventInfo.eventData).optString("_event_name", null);
        } catch (JSONException e) {
            SdkContext.Holder.INSTANCE.getLogger().error(e);
        }
    }

    private static void record(int code, String message, String eventName, String eventId, String tag,
                               String method, int importanceLevel) {
        EventInfo record = new EventInfo();
        try {
            // org.json drops keys put with null, so a null message, tag, method or event id is
            // simply missing from the data.
            JSONObject data = new JSONObject();
            data.put("code", code);
            data.put("message", message);
            data.put("tag", tag);
            data.put("method", method);
            data.put("event_id", eventId);
            record.eventData = data.toString();
        } catch (JSONException e) {
            SdkContext.Holder.INSTANCE.getLogger().error(e);
            return;
        }
        // A fresh random UUID becomes the record's eventId, which is the table's primary key.
        record.eventId = UUID.randomUUID().toString();
        record.ts = System.currentTimeMillis();
        // tms is elapsed time since boot, which changes to the wall clock do not move.
        record.tms = SystemClock.elapsedRealtime();
        record.trackEventName = eventName;
        record.importanceLevel = importanceLevel;
        // The record is complete before it is handed over; the executor thread only inserts it.
        EventDispatcher.InstanceHolder.instance.executor.execute(
                () -> EventDbManager.InstanceHolder.instance.insertRecordLog(record));
    }
}
