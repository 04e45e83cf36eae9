/*
 * Holds one tracked event as it moves through the trackers: its identity, timing, input JSON and,
 * once a tracker runs, the built payload in trackEventData. Each constructor stamps wall-clock
 * time, time since boot and a fresh random UUID, which the trackers send as _ts and _event_id. The
 * constructors differ in the type they set and in how logCount is filled.
 */
package event.track;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

import sdk.EventTypeCatalogEntry;
import util.ObjectUtils;

public final class TrackEvent implements Serializable {
    public EventType trackEventType;
    public String customEventName;
    public long trackTime;
    /**
     * This comes from SystemClock.elapsedRealtime, which counts from boot and, unlike trackTime,
     * is not moved by wall-clock changes.
     */
    public long elapsedRealtime;
    public long duration;
    public String uuid;
    public String userSetType;
    public int logCount;
    /**
     * This stays null until a tracker's track method sets it; trackers that return null on failure
     * leave it null.
     */
    public JSONObject trackEventData;
    public JSONObject customData;
    public JSONObject predefinedData;
    public JSONObject userSetProperties;

    public TrackEvent() {
    }

    /**
     * Sets a fixed type, an empty name and null data objects. logCount starts at 0 and is replaced
     * by the mapper's code for the type when the name fails the isNotEmpty check.
     */
    public TrackEvent(int event_type) {
        this.trackEventType = EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT;
        this.customEventName = "";
        this.customData = null;
        this.predefinedData = null;
        this.trackEventData = null;
        this.trackTime = System.currentTimeMillis();
        this.elapsedRealtime = SystemClock.elapsedRealtime();
        this.uuid = UUID.randomUUID().toString();
        this.logCount = 0;
        if (!ObjectUtils.isNotEmpty(this.customEventName)) {
            this.logCount = EventTypeCatalogEntry.EventTypeCodeMapper.instance.codeOf(this.trackEventType);
        }
    }

    public TrackEvent(EventType eventType, String eventName, JSONObject predefinedData, JSONObject customData) {
        this.trackEventType = eventType;
        this.customEventName = eventName;
        this.customData = customData;
        this.predefinedData = predefinedData;
        this.trackEventData = null;
        this.trackTime = System.currentTimeMillis();
        this.elapsedRealtime = SystemClock.elapsedRealtime();
        this.uuid = UUID.randomUUID().toString();
        // Example: a custom event named "sdkRCRequestCost", or an SDK record event whose name
        // passes isNotEmpty, gets logCount 0. Every other combination, including a custom event
        // with another name, takes codeOf(trackEventType).
        if (ObjectUtils.isNotEmpty(eventName) && this.trackEventType == EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT && eventName.equals("sdkRCRequestCost")) {
            this.logCount = 0;
        } else if (ObjectUtils.isNotEmpty(eventName) && this.trackEventType == EventType.TRACK_EVENT_TYPE_SDK_RECORD) {
            this.logCount = 0;
        } else {
            this.logCount = EventTypeCatalogEntry.EventTypeCodeMapper.instance.codeOf(this.trackEventType);
        }
    }

    /**
     * Used for user property updates: userSetType is "userUpdate" and the properties go in
     * userSetProperties. customEventName, customData, predefinedData, duration and logCount keep
     * their Java defaults of null or 0.
     */
    public TrackEvent(JSONObject properties) {
        this.trackEventType = EventType.TRACK_EVENT_TYPE_USER_SET;
        this.userSetType = "userUpdate";
        this.trackEventData = null;
        this.trackTime = System.currentTimeMillis();
        this.elapsedRealtime = SystemClock.elapsedRealtime();
        this.uuid = UUID.randomUUID().toString();
        this.userSetProperties = properties;
    }

    @Override
    public final String toString() {
        return "{" +
                "trackEventType=" + trackEventType +
                ", customEventName='" + customEventName + '\'' +
                ", trackTime=" + trackTime +
                ", elapsedRealtime=" + elapsedRealtime +
                ", duration=" + duration +
                ", uuid='" + uuid + '\'' +
                ", userSetType='" + userSetType + '\'' +
                ", deleteCount=" + 0 +
                ", logCount=" + logCount +
                ", from=" + 0 +
                ", sessionId='" + null + '\'' +
                ", trackEventData=" + trackEventData +
                ", customData=" + customData +
                ", predefinedData=" + predefinedData +
                ", userSetProperties=" + userSetProperties +
                ", checkId='" + null + '\'' +
                '}';
    }
}
