/*
 * Loads answer at once on the calling thread, with no network request, whereas the SDK fetches the
 * banner and calls back later; extra parameters are stored here but never read.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's banner view (an ad service, not rebuilt). A load fills it unless its
 * unit id is empty; a click on the filled view opens the ad and closes it again.
 */
public final class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;
    private boolean autoRefresh = true;

    public MaxAdView(String adUnitId, MaxAdFormat format, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        this.format = format;
        setOnClickListener(view -> {
            if (ad != null) {
                listener.onAdClicked(ad);
                listener.onAdExpanded(ad);
                listener.onAdCollapsed(ad);
            }
        });
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.onAdLoadFailed(adUnitId, new MaxError(-1, "Invalid ad unit id"));
            return;
        }
        ad = new MaxAd(adUnitId, format);
        listener.onAdLoaded(ad);
        listener.onAdDisplayed(ad);
        revenueListener.onAdRevenuePaid(ad);
    }

    public void startAutoRefresh() {
        // Auto-refresh only flips a flag here and never reloads, unlike the SDK, which reloads the
        // banner on a timer.
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public boolean isAutoRefreshing() {
        return autoRefresh;
    }

    public void destroy() {
        ad = null;
        setOnClickListener(null);
    }
}
