package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

/**
 * Stand-in shared by the ad SDK's fullscreen ads (an ad service, not rebuilt). A load fills the ad
 * unless its unit id is empty; a show plays the ready ad through: displayed, revenue paid, clicked
 * where asked, rewarded for a rewarded ad, hidden.
 */
public abstract class FullscreenAd<L extends MaxAdListener> {
    private final String adUnitId;
    private final MaxAdFormat format;
    L listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd readyAd;
    boolean destroyed;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return readyAd != null;
    }

    /**
     * A destroyed ad loads nothing.
     */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.onAdLoadFailed(adUnitId, new MaxError(-1, "Invalid ad unit id"));
            return;
        }
        // Loads finish at once on the calling thread, while the SDK fetches over the network and
        // calls back later.
        readyAd = new MaxAd(adUnitId, format);
        listener.onAdLoaded(readyAd);
    }

    public void showAd() {
        MaxAd ad = readyAd;
        if (ad == null) {
            listener.onAdDisplayFailed(null, new MaxError(-23, "No ad is ready"));
            return;
        }
        readyAd = null;
        // Every show callback fires at once here, unlike the SDK, where they follow real viewing.
        listener.onAdDisplayed(ad);
        revenueListener.onAdRevenuePaid(ad);
        if (MaxAd.clickOnShow) {
            listener.onAdClicked(ad);
        }
        onShown(ad);
        listener.onAdHidden(ad);
    }

    void onShown(MaxAd ad) {
    }
}
