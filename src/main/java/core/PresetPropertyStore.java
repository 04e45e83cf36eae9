/*
 * Holds one JSONObject per ReportPhase in a single shared instance; both methods lock on it, so
 * threads may set and read at the same time.
 */
package core;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

import model.ReportPhase;

/**
 * Preset properties that the app sets for a phase; they go into custom_properties of that phase's
 * events.
 */
public final class PresetPropertyStore {
    public static final class Holder {
        public static final PresetPropertyStore INSTANCE = new PresetPropertyStore();
    }

    /**
     * A second set for the same phase replaces the first.
     */
    private final Map<ReportPhase, JSONObject> presetProperties = new EnumMap<>(ReportPhase.class);

    public synchronized JSONObject getPresetProperties(ReportPhase phase) {
        // Returns the stored object itself and not a copy, so later changes by the caller show up;
        // null when the phase has none.
        return presetProperties.get(phase);
    }

    public synchronized void setPresetProperties(ReportPhase phase, JSONObject properties) {
        presetProperties.put(phase, properties);
    }
}
