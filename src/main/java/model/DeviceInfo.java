/*
 * Holds device facts; the unique id is ANDROID_ID, read once from the Context in the constructor,
 * which needs a non-null Context.
 */
package model;

import android.content.Context;
import android.provider.Settings;

/**
 * What the library knows of the device. The advertising-id states and timings stay unset where no
 * advertising-id provider runs.
 */
public final class DeviceInfo {
    public String metaInstallReferrer;
    public String gaidLimitState;
    public String oaidLimitState;
    public long gaidDuration;
    public long oaidDuration;
    public int gaidRetryTimes;
    public int oaidRetryTimes;
    private final String deviceUniqueId;

    public DeviceInfo(Context context) {
        // Settings.Secure.getString returns null when the setting is absent, and the id then stays
        // null.
        deviceUniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }
}
