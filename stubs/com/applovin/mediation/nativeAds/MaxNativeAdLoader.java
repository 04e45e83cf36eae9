/*
 * Loads answer at once on the calling thread with a blank view and no network request, unlike the
 * SDK, which fetches the ad and fills its assets later.
 */
package com.applovin.mediation.nativeAds;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for the ad SDK's native-ad loader (an ad service, not rebuilt). A load hands out a new
 * ad with its view unless the unit id is empty; a click on that view reports a click.
 */
public final class MaxNativeAdLoader {
    private final String adUnitId;
    private final Activity activity;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.onNativeAdLoadFailed(adUnitId, new MaxError(-1, "Invalid ad unit id"));
            return;
        }
        MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.NATIVE);
        MaxNativeAdView view = new MaxNativeAdView(activity);
        view.setOnClickListener(clicked -> listener.onNativeAdClicked(ad));
        listener.onNativeAdLoaded(view, ad);
        revenueListener.onAdRevenuePaid(ad);
    }

    /**
     * The stand-in holds nothing for an ad, so there is nothing to release.
     */
    public void destroy(MaxAd ad) {
    }
}
