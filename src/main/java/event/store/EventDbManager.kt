/*
 * Stores pending analytics data in two SQLite tables, se_track_event and se_record_log, through
 * one shared EventDbManager. Rows are inserted, loaded in batches ordered by importanceLevel and
 * ts, moved between numeric states, and trimmed to size caps. Each database method gets the
 * helper's database, returns early if it is not open, and works inside a transaction that is
 * marked successful only after its SQL has run. endTransactionSafely then closes the transaction,
 * so an exception leaves it rolled back. After a track event is inserted, either the dispatcher is
 * triggered or scheduleFlush compares the stored count with the configured batch size and submits
 * a FlushTask.
 */
package event.store

import analytics.event.payload.SdkPreferenceUtil
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import common.CommonPropertyUtil
import diagnostic.DiagnosticLog
import report.EventReporter
import report.FlushTask
import event.track.EventType
import event.track.TrackEvent
import sdk.core.EventDispatcher
import sdk.core.ScheduledTimerTask
import core.SdkContext
import util.ObjectUtils
import util.SecurityUtils
import java.util.Timer

class EventDbManager {
    /**
     * Must be assigned before any database method runs. Each method reads it inside its try block,
     * so an unset helper surfaces as a caught exception and takes that method's failure path.
     */
    lateinit var dbHelper: DbHelper

    object InstanceHolder {
        @JvmField
        val instance = EventDbManager()
    }

    companion object {
        @JvmStatic
        fun endTransactionSafely(db: SQLiteDatabase?) {
            try {
                if (db != null && db.inTransaction()) {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                SdkContext.Holder.INSTANCE.logger.error(e)
            }
        }
    }

    /**
     * Flushes early by count. If the stored track-event count reaches the batch size, it submits a
     * non-forced FlushTask to the reporter's thread pool and restarts the periodic flush timer.
     */
    fun scheduleFlush() {
        var eventNum: Int
        val sdkContext = SdkContext.Holder.INSTANCE
        val sdkConfig = sdkContext.sdkConfig
        // A missing config or a non-positive reportEventNum falls back to 30. For example,
        // reportEventNum = 0 gives a threshold of 30, and with 30 stored rows a flush is
        // submitted.
        if (!ObjectUtils.isNotNull(sdkConfig)||sdkConfig.reportEventNum <= 0 ) {
            eventNum  = 30
        } else {
            eventNum = sdkConfig.reportEventNum
        }
        // countTrackEvents returns 0 for an unavailable database and -1 on error. Because eventNum
        // is always at least 1, neither value triggers a flush.
        val trackEventNum = countTrackEvents()
        if (CommonPropertyUtil.canReport() && trackEventNum >= eventNum) {
            val reporter = EventReporter.EventReporterHolder.INSTANCE
            reporter.threadPool.submit(FlushTask(reporter, false))
            // The timer is replaced only when a flush task already exists. The old task and timer
            // are cancelled, and the timer is purged, before a new Timer is handed to a
            // ScheduledTimerTask and stored in the context.
            val timerTask = sdkContext.flushTimerTask
            if (ObjectUtils.isNotNull(timerTask)) {
                timerTask?.cancel()
                val oldTimer = sdkContext.flushTimer
                if (ObjectUtils.isNotNull(oldTimer)) {
                    oldTimer?.cancel()
                    oldTimer?.purge()
                }
                val newTimer = Timer()
                sdkContext.flushTimerTask = ScheduledTimerTask(newTimer)
                sdkContext.flushTimer = newTimer
            }
        }
    }

    /**
     * Counts every row in se_track_event regardless of state. It returns 0 when the database is
     * missing or closed and -1 after a caught Exception.
     */
    @Synchronized
    fun countTrackEvents(): Int {
        var result = 0
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) {
                return 0
            }
            db.beginTransaction()
            cursor = db.rawQuery("select count(*) from se_track_event", null)
            if (ObjectUtils.isNotNull(cursor)) {
                cursor.moveToFirst()
                result = cursor.getInt(0)
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find event nums and delete failed", e)
            // Returning here still runs the finally block, so the cursor is closed and the
            // transaction ended before -1 reaches the caller.
            return -1
        } catch (t: Throwable) {
            // errors are swallowed and the count read so far is returned
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
        return result
    }

    @Synchronized
    fun deleteOldestTrackEvents() {
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return
            db.beginTransaction()
            // The limit is bound as a parameter to the subquery. Fewer than 100 rows simply
            // deletes them all, and an empty table deletes nothing.
            db.execSQL("delete from se_track_event where eventId in (select eventId from se_track_event order by ts asc limit ?)", arrayOf(100))
            val eraseEvent = TrackEvent(EventType.TRACK_EVENT_TYPE_DELETE, "", null, null)
            EventDispatcher.InstanceHolder.instance.dispatch(eraseEvent)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            DiagnosticLog.reportError(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAllAndDelete(int limitNum)", 0)
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find event nums and delete failed", e)
        } finally {
            endTransactionSafely(db)
        }
    }

    @Synchronized
    fun trimTrackEvents() {
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return
            db.beginTransaction()
            db.execSQL("delete from se_track_event where state = ?", arrayOf(2))
            cursor = db.rawQuery("select count(*) from se_track_event", null)
            // moveToFirst is checked here, so an empty cursor skips the cap check instead of
            // reading column 0.
            if (ObjectUtils.isNotNull(cursor) && cursor.moveToFirst()) {
                val count = cursor.getInt(0)
                if (count > 10000) {
                    db.execSQL("delete from se_track_event where eventId in (select eventId from se_track_event order by ts asc limit ?)", arrayOf(100))
                    val eraseEvent = TrackEvent(EventType.TRACK_EVENT_TYPE_DELETE, "", null, null)
                    EventDispatcher.InstanceHolder.instance.dispatch(eraseEvent)
                }
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            DiagnosticLog.reportError(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAllAndDelete(int limitNum)", 0)
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find event nums and delete failed", e)
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
    }

    @Synchronized
    fun trimRecordLogs() {
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return
            db.beginTransaction()
            db.execSQL("delete from se_record_log where state = ?", arrayOf(2))
            cursor = db.rawQuery("select count(*) from se_record_log", null)
            if (ObjectUtils.isNotNull(cursor)) {
                cursor.moveToFirst()
                val count = cursor.getInt(0)
                if (count > 1000) {
                    // Rows are matched by ts rather than eventId. Every row whose ts equals one of
                    // the 100 oldest values is deleted, so more than 100 rows can go when
                    // timestamps repeat.
                    db.execSQL("delete from se_record_log where ts in (select ts from se_record_log order by ts asc limit ?)", arrayOf(100))
                }
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find record log nums and delete failed", e)
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
    }

    @Synchronized
    fun loadPendingRecordLogs(): ArrayList<EventInfo> {
        val result = ArrayList<EventInfo>()
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return result
            db.beginTransaction()
            cursor = db.rawQuery("select * from se_record_log where state = ? order by importanceLevel asc, ts asc limit ?", arrayOf(3.toString(), 100.toString()))
            while (cursor.moveToNext()) {
                val item = EventInfo()
                item.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"))
                item.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"))
                item.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"))
                item.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"))
                item.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"))
                item.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"))
                item.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"))
                result.add(item)
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find record log data by state failed", e)
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
        return result
    }

    @Synchronized
    fun loadRecordLogsExcluding(excludeEventIdentifier: String?): ArrayList<EventInfo> {
        val result = ArrayList<EventInfo>()
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return result

            db.beginTransaction()
            // All arguments are bound as strings. A null excludeEventIdentifier makes the Android
            // binder reject the query, and the caught exception yields an empty list.
            cursor = db.rawQuery("select * from se_record_log where state in (?,?) and eventId != ? order by importanceLevel asc, ts asc limit ?", arrayOf(0.toString(), 3.toString(), excludeEventIdentifier, (100 - 1).toString()))
            while (cursor.moveToNext()) {
                val item = EventInfo()
                item.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"))
                item.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"))
                // prepareLoadedEvent runs after only eventData and eventId are set, so it sees the
                // other fields at their defaults.
                DiagnosticLog.prepareLoadedEvent(item)
                item.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"))
                item.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"))
                item.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"))
                item.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"))
                item.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"))
                result.add(item)
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find record log data by state failed", e)
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
        return result
    }

    @Synchronized
    fun hasInstallEvent(): Boolean {
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        var anyInstall: EventInfo? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return false
            db.beginTransaction()
            cursor = db.rawQuery("select * from se_track_event where trackEventName = ?", arrayOf("_appInstall"))
            if (!ObjectUtils.isNotNull(cursor)) return false

            while (cursor.moveToNext()) {
                val item = EventInfo()
                item.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"))
                item.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"))
                item.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"))
                item.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"))
                item.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"))
                item.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"))
                item.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"))
                DiagnosticLog.prepareLoadedEvent(item)
                anyInstall = item
            }
            db.setTransactionSuccessful()
            // The return value is computed before finally runs, and finally then closes the cursor
            // and ends the committed transaction. Any failure or an unavailable database yields
            // false.
            return ObjectUtils.isNotNull(anyInstall)
        } catch (e: Exception) {
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "update  record log db failed", e)
            return false
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
    }

    fun loadInstallEvents(): ArrayList<EventInfo> {
        val result = ArrayList<EventInfo>()
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return result

            db.beginTransaction()
            cursor = db.rawQuery("select * from se_track_event where trackEventName = ? and state in (?,?) ", arrayOf("_appInstall", 3.toString(), 0.toString()))
            while (cursor.moveToNext()) {
                val item = EventInfo()
                item.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"))
                item.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"))
                item.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"))
                item.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"))
                item.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"))
                item.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"))
                item.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"))
                DiagnosticLog.prepareLoadedEvent(item)
                result.add(item)
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            DiagnosticLog.reportError(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAppInstallOnly()", 0)
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find event data by state failed", e)
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
        return result
    }

    @Synchronized
    fun loadPendingTrackEvents(): ArrayList<EventInfo> {
        val result = ArrayList<EventInfo>()
        var cursor: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return result

            db.beginTransaction()
            cursor = db.rawQuery("select * from se_track_event where state in (?,?) order by importanceLevel asc, ts desc limit ?", arrayOf(3.toString(), 0.toString(), 100.toString()))
            while (cursor.moveToNext()) {
                val item = EventInfo()
                item.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"))
                item.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"))
                item.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"))
                item.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"))
                item.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"))
                item.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"))
                item.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"))
                DiagnosticLog.prepareLoadedEvent(item)
                result.add(item)
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            DiagnosticLog.reportError(20002, e.toString(), null, "SolarEngineSDK.SeDbManager", "findAllOrderByTms(int limitNum)", 0)
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "find event data by state failed", e)
        } finally {
            cursor?.close()
            endTransactionSafely(db)
        }
        return result
    }

    @Synchronized
    fun insertTrackEvent(eventInfo: EventInfo) {
        val sdkContext = SdkContext.Holder.INSTANCE
        // Only the first event of the process takes this path. The flag is set first, so every
        // later event, and this one when its send fails, is stored normally. It goes to the
        // reporter instead of into se_track_event, and the 100 oldest stored track events are
        // removed only past the store's 10000 cap.
        if (!sdkContext.eventInserted) {
            sdkContext.eventInserted = true
            EventReporter.EventReporterHolder.INSTANCE.sendEvent(eventInfo)
            if (countTrackEvents() > 10000) deleteOldestTrackEvents()
            return
        }

        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            // This early return still runs finally, so a closed database still triggers a report
            // or a count-based flush for this event.
            if (db == null || !db.isOpen) return

            db.beginTransaction()
            val values = ContentValues()
            values.put("eventData", eventInfo.eventData)
            values.put("eventId", eventInfo.eventId)
            values.put("ts", eventInfo.ts)
            values.put("state", eventInfo.state)
            values.put("tms", eventInfo.tms)
            values.put("trackEventName", eventInfo.trackEventName)
            values.put("importanceLevel", eventInfo.importanceLevel)
            db.insert("se_track_event", null, values)
            db.setTransactionSuccessful()
            // The install preferences are written only after the insert call completes inside the
            // transaction. An exception skips them and writes the failure values in the catch
            // block instead.
            if (TextUtils.equals(eventInfo.trackEventName, "_appInstall")) {
                SdkPreferenceUtil.putBoolean("install_insert", true)
                SdkPreferenceUtil.putInt("install_state", 201)
                DiagnosticLog.reportEventLog(20004, "_appInstall event insert success", eventInfo, "SolarEngineSDK.SeDbManager", "insert()")
            }
        } catch (e: Exception) {
            if (TextUtils.equals(eventInfo.trackEventName, "_appInstall")) {
                SdkPreferenceUtil.putBoolean("install_insert", false)
                SdkPreferenceUtil.putInt("install_state", 101)
            }
            DiagnosticLog.reportEventLog(20004, e.toString(), eventInfo, "SolarEngineSDK.SeDbManager", "insert()")
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "insert event to db failed", e)
        } finally {
            // The transaction is ended before triggerReport or scheduleFlush runs. scheduleFlush
            // re-enters this monitor through countTrackEvents and opens its own transaction.
            endTransactionSafely(db)

            // built-in events are handed to the dispatcher right away, others may trigger a flush by count
            if (TextUtils.equals(eventInfo.trackEventName, "_appEnd")
                ||TextUtils.equals(eventInfo.trackEventName, "_appStart")
                ||TextUtils.equals(eventInfo.trackEventName, "_appInstall")
                ||TextUtils.equals(eventInfo.trackEventName, "_appImp")
                ||TextUtils.equals(eventInfo.trackEventName, "_appLogin")
                ||TextUtils.equals(eventInfo.trackEventName, "_appPur")
                ||TextUtils.equals(eventInfo.trackEventName, "_appReg")

                ) {
                EventDispatcher.InstanceHolder.instance.triggerReport()
            } else {
                scheduleFlush()
            }
        }
    }

    @Synchronized
    fun insertRecordLog(eventInfo: EventInfo) {
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return

            db.beginTransaction()
            db.execSQL(
                "insert into se_record_log(eventData,eventId,ts,state,tms,trackEventName,importanceLevel) values (?,?,?,?,?,?,?)", arrayOf<Any?>(
                    eventInfo.eventData,
                    eventInfo.eventId,
                    eventInfo.ts,
                    eventInfo.state,
                    eventInfo.tms,
                    eventInfo.trackEventName,
                    eventInfo.importanceLevel,
                )
            )
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "insert recordlog to db failed", e)
        } finally {
            endTransactionSafely(db)
        }
    }

    @Synchronized
    fun updateTrackEventStates(state: Int, events: List<EventInfo>) {
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return
            db.beginTransaction()
            for (event in events) {
                val values = ContentValues()
                values.put("state", state)
                db.update("se_track_event", values, "eventId = ?", arrayOf(event.eventId))
            }
            db.setTransactionSuccessful()
            // The in-memory state is changed only after every row update succeeds. If any update
            // throws, the database rolls back and the objects keep their old state.
            for (event in events) {
                event.state = state
            }
        } catch (t: Exception) {
            DiagnosticLog.reportError(20002, t.toString(), null, "SolarEngineSDK.SeDbManager", "updateAll(List<EventInfo> needReportEvents, int state)", 0)
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "update event db failed", t)
        } finally {
            endTransactionSafely(db)
        }
    }

    @Synchronized
    fun updateRecordLogStates(state: Int, events: List<EventInfo>) {
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.readableDatabase
            if (db == null || !db.isOpen) return
            db.beginTransaction()
            val eventIds = SecurityUtils.toQuotedIdList(events.map { it.eventId })
            // An empty id list skips the statement, so no malformed "in ()" clause is run. The
            // objects are still updated and the empty transaction commits.
            if (ObjectUtils.isNotEmpty(eventIds)) {
                db.execSQL("update se_record_log set state = ? where eventId in (" + eventIds + ")", arrayOf<Any>(state))
            }
            // Here the objects are updated before setTransactionSuccessful. If execSQL throws,
            // this loop is never reached and nothing changes.
            for (event in events) {
                event.state = state
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            SdkContext.Holder.INSTANCE.logger.logException("SolarEngineSDK.SeDbManager", "update  record log db failed", e)
        } finally {
            endTransactionSafely(db)
        }
    }
}
