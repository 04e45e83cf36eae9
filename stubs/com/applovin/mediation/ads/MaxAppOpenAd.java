/*
 * The activity passed in is ignored here, whereas the SDK uses it.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for the ad SDK's app-open ad (an ad service, not rebuilt).
 */
public final class MaxAppOpenAd extends FullscreenAd<MaxAdListener> {
    public MaxAppOpenAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.APP_OPEN);
    }
}
