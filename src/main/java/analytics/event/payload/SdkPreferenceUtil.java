/*
 * Typed getters and setters over the "sdk_preferences" file, plus getDeviceValue for Build fields.
 * Every call looks the file up again through SdkContext's context, so SdkContext.init has to run
 * before any of them.
 */
package analytics.event.payload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import core.SdkContext;

/**
 * The library's SharedPreferences, on the Context that SdkContext was started with.
 */
public final class SdkPreferenceUtil {
    private static SharedPreferences preferences() {
        // Before SdkContext.init the context is null and this throws a NullPointerException.
        return SdkContext.Holder.INSTANCE.context.getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes to disk later but updates the in-memory values at once, so a read right
        // after sees the new value.
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as "".
     */
    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * The device's own values under the keys the payload uses; any other key reads as null.
     */
    public static String getDeviceValue(String key) {
        // A null key throws a NullPointerException, as any switch on a String does.
        switch (key) {
            case "manufacturer":
                return Build.MANUFACTURER;
            case "os_version":
                return Build.VERSION.RELEASE;
            // Callers have to pass this key spelled exactly as written here.
            case "device_modle":
                return Build.MODEL;
            default:
                return null;
        }
    }
}
