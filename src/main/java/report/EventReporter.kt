/*
 * Builds signed JSON report bodies from stored events and posts them over HTTP, either one event
 * at a time or as a batch. Each event's JSON string is parsed, a signature over selected top-level
 * fields is put into "properties" as "_si", and "custom_properties.send_event_duration" is set to
 * the milliseconds elapsed since "_ts". The rewritten string is then stored back on the same
 * EventInfo. sendEvent passes the response to ReportCallback, which records a successful install
 * send in preferences or re-inserts the event into the database on failure, while sendBatch passes
 * its input list to BatchReportCallback. Companion helpers delete sent events in one transaction,
 * mark failed ones with state 3 and record install send failures.
 */
package report

import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import util.ObjectUtils
import util.SecurityUtils
import core.AttributionRequester
import core.SdkContext
import diagnostic.DiagnosticLog
import network.HttpClient
import network.HttpRequest
import network.HttpResponse
import network.ResponseCallback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import event.store.EventDbManager
import event.store.EventInfo
import analytics.event.payload.EventUtils
import analytics.event.payload.SdkPreferenceUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * A shared instance lives in EventReporterHolder.INSTANCE, and sendEvent locks on the instance, so
 * concurrent single-event preparation on one reporter runs one at a time.
 */
class EventReporter {

    /**
     * Fixed pool of 100 threads, each named "SE_REPORT" by ReportThreadFactory, exposed as a
     * public Java field.
     */
    @JvmField
    val threadPool: ExecutorService = Executors.newFixedThreadPool(100, ReportThreadFactory())

    /**
     * 发送一条事件
     */
    fun sendEvent(eventInfo: EventInfo) {
        // The body is a JSON array even for one event, so single and batch requests share the same
        // shape.
        val reportBodyArray = JSONArray()
        // prepareEvent rewrites eventInfo.eventData, so it runs under this instance's lock.
        synchronized(this) {
            try {
                // If eventData is not valid JSON, prepareEvent logs and leaves it unchanged, this
                // parse throws again, the array stays empty and the method returns before any
                // request is built.
                reportBodyArray.put(JSONObject(prepareEvent(eventInfo).eventData))
            } catch (e: JSONException) {
                SdkContext.Holder.INSTANCE.logger.error(e)
            }
        }
        val logger = SdkContext.Holder.INSTANCE.logger
        logger.debug(TAG, "report data:$reportBodyArray")
        // Nothing is sent and no callback runs when the body is empty.
        if (reportBodyArray.length() <= 0) {
            logger.debug(TAG, "request body length must be > 0")
            return
        }
        val reportUrl = SdkContext.Holder.INSTANCE.sdkConfig.reportUrl
        val timeout = SdkContext.Holder.INSTANCE.sdkConfig.timeoutSeconds
        val request = HttpRequest()
        request.url = reportUrl
        // timeoutSeconds is turned into milliseconds: 30 gives 30000, while zero or a negative
        // value falls back to 60000.
        request.setTimeout(if (timeout > 0) timeout * 1000 else 60000)
        // Newlines are stripped from the serialized array before it becomes the request body.
        request.setBody(reportBodyArray.toString().replace("\n", ""))
        // 先获取客户端实例，再通过静态方法发送请求
        HttpClient.getInstance()
        // ReportCallback keeps the EventInfo so that a failed send can store it again.
        HttpClient.send(request, ReportCallback(eventInfo))
    }

    /**
     * 批量发送事件
     */
    fun sendBatch(dataset: ArrayList<EventInfo>) {
        // Each EventInfo is rewritten in place, so preparedDataset holds the same objects as
        // dataset, and the list given to the callback already carries the signed data.
        val preparedDataset: MutableList<EventInfo> = ArrayList()
        for (it in dataset) {
            try {
                val jsonObject = JSONObject(it.eventData)
                val signature = buildSignText(jsonObject)
                val eventName = jsonObject.optString("_event_name")
                val ts = jsonObject.optLong("_ts")
                val properties = jsonObject.optJSONObject("properties")
                // The signature is added only when it is non-empty and a "properties" object
                // exists; otherwise the event goes out without "_si".
                if (ObjectUtils.isNotEmpty(signature) && ObjectUtils.isNotNull(properties)) {
                    properties.put("_si", signature) // _si ： 验签字段
                    // 展示事件额外记录 _event_id、_currency_type、_ad_ecpm 诊断信息
                    if (ObjectUtils.isNotEmpty(eventName) && eventName == "_appImp") {
                        var impressionInfo: JSONObject? = null
                        if (ObjectUtils.isNotNull(jsonObject)) {
                            try {
                                val eventId = jsonObject.optString("_event_id")
                                val currencyType = properties.optString("_currency_type")
                                // optDouble yields NaN when "_ad_ecpm" is missing, and
                                // JSONObject.put rejects NaN with a JSONException, so
                                // impressionInfo stays null and no diagnostic is reported.
                                val ecpm = properties.optDouble("_ad_ecpm")
                                val info = JSONObject()
                                info.put("_event_id", eventId)
                                info.put("_currency_type", currencyType)
                                info.put("_ad_ecpm", ecpm)
                                impressionInfo = info
                            } catch (e: Exception) {
                                impressionInfo = null
                            }
                        }
                        if (ObjectUtils.isNotNull(impressionInfo)) {
                            DiagnosticLog.reportError(
                                20025,
                                impressionInfo.toString(),
                                null,
                                "SolarEngineSDK.Api",
                                "setSignText()",
                                0
                            )
                        }
                    }
                }
                // With "_ts" missing, optLong gives 0, so the duration equals the current epoch
                // milliseconds.
                val customProperties = jsonObject.optJSONObject("custom_properties")
                if (ObjectUtils.isNotNull(customProperties)) {
                    customProperties.put(
                        "send_event_duration",
                        System.currentTimeMillis() - ts
                    )
                } else {
                    val newCustomProperties = JSONObject()
                    newCustomProperties.put("send_event_duration", System.currentTimeMillis() - ts)
                    jsonObject.put("custom_properties", newCustomProperties)
                }
                it.eventData = jsonObject.toString()
                preparedDataset.add(it)
            } catch (e: JSONException) {
                DiagnosticLog.reportError(
                    20001,
                    e.toString(),
                    null,
                    "SolarEngineSDK.Api",
                    "setSignText()",
                    0
                )
                // An item that fails to parse is still kept: the loop below parses it again, logs
                // the error and leaves it out of the body, but it stays in dataset for the
                // callback.
                preparedDataset.add(it)
            }
        }
        val reportBodyArray = JSONArray()
        val logger = SdkContext.Holder.INSTANCE.logger
        // This is a second pass that turns the rewritten strings into JSON objects for the request
        // array.
        for (i in preparedDataset.indices) {
            try {
                if (ObjectUtils.isNotNull(preparedDataset[i])) {
                    reportBodyArray.put(JSONObject(preparedDataset[i].eventData))
                }
            } catch (e: JSONException) {
                logger.error(e)
            }
        }
        logger.debug(TAG, "report data:$reportBodyArray")
        if (reportBodyArray.length() <= 0) {
            logger.debug(TAG, "request body length must be > 0")
            return
        }
        val reportUrl = SdkContext.Holder.INSTANCE.sdkConfig.reportUrl
        val timeout = SdkContext.Holder.INSTANCE.sdkConfig.timeoutSeconds
        val request = HttpRequest()
        // Batch requests carry headers from EventUtils.buildRequestHeader.
        request.headers = EventUtils.buildRequestHeader()
        request.url = reportUrl
        request.setTimeout(if (timeout > 0) timeout * 1000 else 60000)
        request.setBody(reportBodyArray.toString().replace("\n", ""))
        // 先获取客户端实例，再通过静态方法发送请求
        HttpClient.getInstance()
        // The callback receives the caller's dataset, including entries that were dropped from the
        // body.
        HttpClient.send(request, BatchReportCallback(this, dataset))
    }

    /**
     * 为事件预先添加一些必要的字段，如签名(_si字段)，客户端发送事件时间(send_event_duration字段)
     */
    fun prepareEvent(eventInfo: EventInfo): EventInfo {
        // Applies the same signing and duration steps as the sendBatch loop, without the
        // impression diagnostic; on a parse failure eventData is left untouched and the same
        // object is returned.
        try {
            val jsonObject = JSONObject(eventInfo.eventData)
            val signature = buildSignText(jsonObject)
            val ts = jsonObject.optLong("_ts")
            val properties = jsonObject.optJSONObject("properties")
            if (ObjectUtils.isNotEmpty(signature) && ObjectUtils.isNotNull(properties)) {
                properties.put("_si", signature) // _si ： 验签字段
            }
            val customProperties = jsonObject.optJSONObject("custom_properties")
            if (ObjectUtils.isNotNull(customProperties)) {
                customProperties.put(
                    "send_event_duration",
                    System.currentTimeMillis() - ts
                )
            } else {
                val newCustomProperties = JSONObject()
                newCustomProperties.put("send_event_duration", System.currentTimeMillis() - ts)
                jsonObject.put("custom_properties", newCustomProperties)
            }
            eventInfo.eventData = jsonObject.toString()
        } catch (e: JSONException) {
            SdkContext.Holder.INSTANCE.logger.error(e)
        }
        return eventInfo
    }

    /**
     * 构造验签字符串
     *
     * @param jsonObject 事件的jsonObject
     * @return 构造失败时返回空字符串
     */
    fun buildSignText(jsonObject: JSONObject): String {
        // Null after the catch marks failure, so the method returns "" instead of signing a
        // partial text.
        var stringBuilder: StringBuilder? = null
        try {
            stringBuilder = StringBuilder()
            val eventType = jsonObject.optInt("_event_type")
            val eventName = jsonObject.optString("_event_name")
            val eventId = jsonObject.optString("_event_id")
            val distinctId = jsonObject.optString("_distinct_id")
            val sessionId = jsonObject.optString("_session_id")
            val visitorId = jsonObject.optString("_visitor_id")
            val accountId = jsonObject.optString("_account_id")
            val ts = jsonObject.optLong("_ts")
            // Keys are appended in a fixed alphabetical order, each only when non-empty, except
            // "_ts". Example: appkey "k", distinct id "d", event id "e", name "n", ts 1000 and
            // visitor "v" give
            // "_appkey=k&_distinct_id=d&_event_id=e&_event_name=n&_ts=1000&_visitor_id=v".
            if (ObjectUtils.isNotEmpty(accountId)) {
                stringBuilder.append("_account_id=").append(accountId)
                    .append("&")
            }
            // An event of type -1 named "sdkRCRequestCost" is signed with this fixed literal key
            // instead of its own "_appkey" field.
            val appKey: String = if (eventType == -1 && eventName == "sdkRCRequestCost") {
                "YOUR_APP_KEY"
            } else {
                jsonObject.optString("_appkey")
            }
            if (ObjectUtils.isNotEmpty(appKey)) {
                stringBuilder.append("_appkey=").append(appKey).append("&")
            }
            if (ObjectUtils.isNotEmpty(distinctId)) {
                stringBuilder.append("_distinct_id=").append(distinctId)
                    .append("&")
            }
            if (ObjectUtils.isNotEmpty(eventId)) {
                stringBuilder.append("_event_id=").append(eventId).append("&")
            }
            if (ObjectUtils.isNotEmpty(eventName)) {
                stringBuilder.append("_event_name=").append(eventName).append("&")
            }
            if (ObjectUtils.isNotEmpty(sessionId)) {
                stringBuilder.append("_session_id=").append(sessionId).append("&")
            }
            // "_ts" is always present in the text, as 0 when the field is missing.
            stringBuilder.append("_ts=").append(ts).append("&")
            // Without a visitor id, the text ends with the "&" that follows "_ts".
            if (ObjectUtils.isNotEmpty(visitorId)) {
                stringBuilder.append("_visitor_id=").append(visitorId)
            }
        } catch (e: Exception) {
            DiagnosticLog.reportError(
                20005,
                e.toString(),
                null,
                "SolarEngineSDK.Api",
                "setSignText()",
                0
            )
            SdkContext.Holder.INSTANCE.logger.debug(TAG, e.toString())
            stringBuilder = null
        }
        return if (stringBuilder != null) {
            val signText = stringBuilder.toString()
            // The text is signed with the key from SecurityUtils.getSigningKey; callers test the
            // result with isNotEmpty before adding "_si".
            SecurityUtils.sign(signText, SecurityUtils.getSigningKey())
        } else {
            ""
        }
    }

    /**
     * Gives every pool thread the name "SE_REPORT".
     */
    private class ReportThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "SE_REPORT")
        }
    }

    /**
     * Handles the response of one single-event request; the event is either marked as an install
     * success or written back to the database.
     */
    private class ReportCallback(private val eventInfo: EventInfo) : ResponseCallback {
        override fun onSuccess(response: HttpResponse?) {
            val logger = SdkContext.Holder.INSTANCE.logger
            var jsonResult: String
            // In this block the returns for a null body, an empty body or JSON without "status"
            // skip the install bookkeeping below. An exception, such as a null response or an
            // unparseable body, is only logged, and execution continues to the second block.
            try {
                val responseBody = response!!.body
                if (null != responseBody) {
                    jsonResult = responseBody.string()
                    logger.info(TAG, "event report response : $jsonResult")
                } else {
                    logger.debug(TAG, "response body is null")
                    return
                }
                if (TextUtils.isEmpty(jsonResult)) {
                    logger.debug(TAG, "body result is empty")
                    return
                }
                val jsonObject = JSONObject(jsonResult)
                if (!jsonObject.has("status")) {
                    logger.debug(TAG, "data object no status")
                    return
                }
            } catch (e: Exception) {
                logger.error(e)
            }
            try {
                val installSent = SdkPreferenceUtil.getBoolean("install_send", false)
                // Only the first successful "_appInstall" send counts: it sets install_send, sets
                // install_state to 202 and logs a diagnostic.
                if (eventInfo.trackEventName.equals("_appInstall") &&
                    !installSent
                ) {
                    SdkPreferenceUtil.putBoolean("install_send", true)
                    SdkPreferenceUtil.putInt("install_state", 202)
                    val attributionCache = SdkPreferenceUtil.getString("attribution_cache")
                    // Attribution is requested only when no attribution is cached, and the request
                    // time is saved first.
                    if (TextUtils.isEmpty(attributionCache)) {
                        SdkPreferenceUtil.putLong("first_request_attr_time", System.currentTimeMillis())
                        AttributionRequester.requestAttribution()
                    }
                    DiagnosticLog.reportEventLog(
                        20006,
                        "appinstall_send_success",
                        eventInfo,
                        "SolarEngineSDK.Api",
                        "sendReport()"
                    )
                }
                logger.info(TAG, "event report success!")
            } catch (e: Exception) {
                logger.error(e)
            }
        }

        /**
         * Re-inserts the event through EventDbManager so it remains stored after the failed
         * request.
         */
        override fun onFailure(response: HttpResponse) {
            // 发生异常不抛出; the unsent event is stored, so a later flush sends it
            val logger = SdkContext.Holder.INSTANCE.logger
            logger.debug(TAG, response.message)
            EventDbManager.InstanceHolder.instance.insertTrackEvent(eventInfo)
        }
    }

    /**
     * Holds the shared reporter, which is created when the holder is first used.
     */
    object EventReporterHolder {
        @JvmField
        val INSTANCE = EventReporter()
    }

    companion object {
        private const val TAG = "SolarEngineSDK.Api"

        /**
         * 批量删除事件
         */
        @JvmStatic
        fun removeEvents(eventReporter: EventReporter, dataset: List<EventInfo>?) {
            // Null or empty input does nothing and opens no database.
            if (ObjectUtils.isNotNull(dataset) && dataset!!.size > 0) {
                val eventDbManager = EventDbManager.InstanceHolder.instance
                // Locks on the EventDbManager instance, so other code that locks the same object
                // cannot interleave with these deletes.
                synchronized(eventDbManager) {
                    var database: SQLiteDatabase? = null
                    try {
                        database = eventDbManager.dbHelper.readableDatabase
                        if (database != null && database.isOpen) {
                            // All deletes run in one transaction, which commits only if
                            // setTransactionSuccessful is reached; an exception skips it, so
                            // SQLite rolls back every delete.
                            database.beginTransaction()
                            for (eventInfo in dataset) {
                                // Rows are matched by eventId, and an id with no row deletes
                                // nothing.
                                database.delete("se_track_event", "eventId = ?", arrayOf(eventInfo.eventId))
                            }
                            database.setTransactionSuccessful()
                        }
                    } catch (e: Exception) {
                        DiagnosticLog.reportError(
                            20002,
                            e.toString(),
                            null,
                            "SolarEngineSDK.SeDbManager",
                            "removeAll()",
                            0
                        )
                        SdkContext.Holder.INSTANCE.logger.logException(
                            "SolarEngineSDK.SeDbManager",
                            "remove event from db failed",
                            e
                        )
                    } finally {
                        // The finally block ends the transaction whether or not the deletes
                        // succeeded.
                        EventDbManager.endTransactionSafely(database)
                    }
                }
            }
        }

        /**
         * 上报事件失败时，记录安装事件发送失败及诊断信息，并更新事件状态
         */
        @JvmStatic
        fun reportFailed(
            eventReporter: EventReporter,
            eventInfoList: List<EventInfo>?,
            errorMessage: String?
        ) {
            // Runs in order: install failure record, error diagnostic, then state 3 for the listed
            // events; an exception in one step skips the later steps and is only logged.
            try {
                resendInstallRecord(
                    20007,
                    errorMessage,
                    eventInfoList
                )
                DiagnosticLog.reportError(
                    20003,
                    errorMessage,
                    null,
                    "SolarEngineSDK.Api",
                    "onFailed()",
                    0
                )
                // A null list becomes empty, so no rows are updated.
                EventDbManager.InstanceHolder.instance.updateTrackEventStates(
                    3,
                    eventInfoList.orEmpty()
                )
            } catch (e: Exception) {
                SdkContext.Holder.INSTANCE.logger.error(e)
            }
        }

        /**
         * 安装激活事件发送失败记录
         */
        @JvmStatic
        fun resendInstallRecord(
            eventCode: Int,
            reason: String?,
            eventInfos: List<EventInfo>?
        ) {
            // Acts only while the install is not yet marked as sent; each "_appInstall" in the
            // list sets install_state to 102 and logs eventCode with the reason.
            if (ObjectUtils.isNotNull(eventInfos) && eventInfos!!.size > 0) {
                if (!SdkPreferenceUtil.getBoolean("install_send", false)) {
                    for (eventInfo in eventInfos) {
                        if (eventInfo.trackEventName.equals("_appInstall")) {
                            SdkPreferenceUtil.putBoolean("install_send", false)
                            SdkPreferenceUtil.putInt("install_state", 102)
                            DiagnosticLog.reportEventLog(
                                eventCode,
                                reason,
                                eventInfo,
                                "SolarEngineSDK.Api",
                                "sendInstallFailedRecord()"
                            )
                        }
                    }
                }
            }
        }
    }
}
