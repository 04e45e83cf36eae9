/*
 * Reads app and display facts from a Context for the event payload: locale, time zone, screen
 * size, tablet form, version, label and installer. Each Context method checks for null first and
 * then returns 0, false or ""; version name and code share getPackageInfo, which also gives null
 * when the package lookup fails.
 */
package analytics.event.payload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's and the screen's facts for the payload. A null Context gives 0, false or "".
 */
public final class AppInfoUtils {
    public static String getLocale() {
        // Locale.toString joins language and country, for example "en_US".
        return Locale.getDefault().toString();
    }

    public static String getTimeZone() {
        // The zone's id, for example "Europe/Berlin".
        return TimeZone.getDefault().getID();
    }

    public static int getScreenHeight(Context context) {
        // Pixel count from the resources' display metrics; 0 for a null Context.
        return context == null ? 0 : context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context == null ? 0 : context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps the size bits, small 1, normal 2, large 3, xlarge 4, so only 3 and 4 pass
        // the test; a null Context gives false before any resource is touched.
        return context != null
                && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getAppVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // versionCode is an int field, widened to long; 0 when the package cannot be read.
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    public static String getAppName(Context context) {
        // The label as the package manager resolves it for the app's ApplicationInfo.
        return context == null ? "" : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The store that installed the app, or "" when unknown.
     */
    public static String getChannel(Context context) {
        // The installer's package name; a null from the package manager, or a null Context,
        // becomes "".
        String installer = context == null ? null
                : context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 ask for no extra parts of PackageInfo; a missing package gives null, as a
            // null Context does.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
