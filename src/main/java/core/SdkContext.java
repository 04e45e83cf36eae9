/*
 * Holds the library's process-wide state in one instance reached through Holder. init has to run
 * before other parts use it: it sets the Context that SdkPreferenceUtil reads, the settings,
 * device info, the first-day range, the event store's DbHelper and a new flush timer. Until then
 * context and device info are null and sdkConfig is an empty SdkConfig.
 */
package core;

import android.content.Context;
import android.util.Log;

import java.util.Timer;

import analytics.event.payload.SdkPreferenceUtil;
import event.store.DbHelper;
import event.store.EventDbManager;
import model.DeviceInfo;
import sdk.core.ScheduledTimerTask;
import util.SecurityUtils;

/**
 * The library's one context: the app's Context and settings, device info, the first-day range,
 * the logger and the flush timer.
 */
public final class SdkContext {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the long literal keeps the product in long arithmetic.
     */
    private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

    public static final class Holder {
        public static final SdkContext INSTANCE = new SdkContext();
    }

    public Context context;
    public String appId;
    /**
     * An empty config before init, so readers see null fields instead of a null config.
     */
    public SdkConfig sdkConfig = new SdkConfig();
    /** Milliseconds that init took. */
    public long sdkSetUpTime;
    /** False until the first event of the process is handed to the reporter. */
    public volatile boolean eventInserted;
    public Timer flushTimer;
    public ScheduledTimerTask flushTimerTask;
    private DeviceInfo deviceInfo;
    private final DayRange dayRange = new DayRange();
    private final Logger logger = new Logger();

    /**
     * Starts the library: keeps the app's Context and settings, reads the device, fixes the first
     * day from the first start ever and stores whether this start lies in it, opens the event store
     * and starts the periodic flush.
     */
    public synchronized void init(Context context, SdkConfig config) {
        long setUpStart = System.currentTimeMillis();
        // The application Context lives as long as the process; it has to be set before the
        // preference calls below, which read it.
        this.context = context.getApplicationContext();
        this.sdkConfig = config;
        this.appId = config.appKey;
        // Copied once here; changing secretKey on the settings later leaves the signing key as it
        // is.
        SecurityUtils.signingKey = config.secretKey;
        deviceInfo = new DeviceInfo(this.context);
        // 0 means no first start was stored; this init's time is then stored and kept for every
        // later start.
        long firstStart = SdkPreferenceUtil.getLong("first_start_time", 0);
        if (firstStart == 0) {
            firstStart = setUpStart;
            SdkPreferenceUtil.putLong("first_start_time", firstStart);
        }
        dayRange.start = firstStart;
        // With a first start at 1,000,000 the day ends at 1,000,000 + 86,400,000 − 1 = 87,399,999,
        // inclusive; an init at 50,000,000 stores true, one at 90,000,000 stores false.
        dayRange.end = firstStart + ONE_DAY_MS - 1;
        // The key is "is_frist_day", exactly as written.
        SdkPreferenceUtil.putBoolean("is_frist_day", dayRange.start <= setUpStart && setUpStart <= dayRange.end);
        // Each init gives the store a new DbHelper on the application Context.
        EventDbManager.InstanceHolder.instance.dbHelper = new DbHelper(this.context);
        // A repeated init cancels the old timer first, so only the newest Timer keeps running.
        if (flushTimer != null) {
            flushTimer.cancel();
        }
        flushTimer = new Timer();
        flushTimerTask = new ScheduledTimerTask(flushTimer);
        // Counts only the work of this method, in wall-clock milliseconds.
        sdkSetUpTime = System.currentTimeMillis() - setUpStart;
    }

    public SdkConfig getAppConfig() {
        return sdkConfig;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DayRange getDayRange() {
        return dayRange;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The first day, from the first start ever to one day later, in wall-clock milliseconds.
     */
    public static final class DayRange {
        public long start;
        public long end;
        public long deferredDeepLinkDuration;

        public long getDeferredDeepLinkDuration() {
            return deferredDeepLinkDuration;
        }
    }

    public static final class Logger {
        private static final String TAG = "SdkContext";

        /**
         * String.valueOf turns a null message into "null" before it reaches Log; the other methods
         * below do the same.
         */
        public void debug(String tag, String msg) {
            Log.d(tag, String.valueOf(msg));
        }

        public void info(String tag, String msg) {
            Log.i(tag, String.valueOf(msg));
        }

        public void log(String tag, String msg) {
            Log.w(tag, String.valueOf(msg));
        }

        /**
         * Logged under this class's TAG, with the throwable's text as the message and its stack
         * trace.
         */
        public void error(Throwable t) {
            Log.e(TAG, String.valueOf(t), t);
        }

        public void logException(String tag, String msg, Throwable t) {
            Log.e(tag, msg, t);
        }
    }
}
