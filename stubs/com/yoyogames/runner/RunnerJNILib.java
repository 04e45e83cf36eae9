package com.yoyogames.runner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game runner's native bridge (the runner is a host, not rebuilt). Ds-maps live
 * here, and every async event that the game would receive is kept in order in {@link #events}.
 */
public final class RunnerJNILib {
    public static final class AsyncEvent {
        public final int eventCode;
        public final Map<String, Object> map;

        AsyncEvent(int eventCode, Map<String, Object> map) {
            this.eventCode = eventCode;
            this.map = map;
        }

        @Override
        public String toString() {
            return eventCode + " " + map;
        }
    }

    public static final List<AsyncEvent> events = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Map<String, Object>> dsMaps = new LinkedHashMap<>();
    private static int nextDsMap;

    /**
     * A new map holding each key with its string value, or its double value where the string is
     * null.
     */
    public static synchronized int jCreateDsMap(String[] keys, String[] stringValues, double[] doubleValues) {
        Map<String, Object> dsMap = new LinkedHashMap<>();
        for (int i = 0; keys != null && i < keys.length; i++) {
            dsMap.put(keys[i], stringValues[i] != null ? stringValues[i] : (Object) doubleValues[i]);
        }
        dsMaps.put(++nextDsMap, dsMap);
        return nextDsMap;
    }

    public static synchronized void DsMapAddString(int dsMap, String key, String value) {
        dsMaps.get(dsMap).put(key, value);
    }

    public static synchronized void DsMapAddDouble(int dsMap, String key, double value) {
        dsMaps.get(dsMap).put(key, value);
    }

    /**
     * The map goes to the game with the event and is no longer the caller's.
     */
    public static synchronized void CreateAsynEventWithDSMap(int dsMap, int eventCode) {
        events.add(new AsyncEvent(eventCode, dsMaps.remove(dsMap)));
    }
}
