package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the ad SDK's privacy settings (an ad service, not rebuilt).
 */
public final class AppLovinPrivacySettings {
    private static volatile boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        // Kept only in memory here, whereas the SDK persists consent across launches.
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
