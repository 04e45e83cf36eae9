/*
 * Maps each EventType to the integer code it is logged under, through one shared mapper.
 */
package sdk;

import event.track.EventType;

/**
 * The catalog of event types and the codes they are logged under.
 */
public final class EventTypeCatalogEntry {
    public static final class EventTypeCodeMapper {
        public static final EventTypeCodeMapper instance = new EventTypeCodeMapper();

        /**
         * Each type's code is its place in EventType, counted from 1; no type gives 0.
         */
        public int codeOf(EventType eventType) {
            // E.g. the first constant has ordinal 0 and gives 1, and a null type gives 0.
            return eventType == null ? 0 : eventType.ordinal() + 1;
        }
    }
}
