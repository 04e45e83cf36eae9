/*
 * Plain holder for one stored row, with fields named as the table's columns.
 */
package event.store;

/**
 * One row of se_track_event or se_record_log. State 0 is new, 3 is a failed send; rows in state 2
 * are dropped by the trims.
 */
public final class EventInfo {
    public String eventData;
    public String eventId;
    public int state;
    /** Monotonic time of the event. */
    public long tms;
    /** Wall-clock time of the event. */
    public long ts;
    /**
     * For loaded rows DiagnosticLog.prepareLoadedEvent fills an empty name from eventData.
     */
    public String trackEventName;
    /** Lower levels are loaded first. */
    public int importanceLevel;
}
