package com.applovin.mediation;

/**
 * Stand-in for the ad SDK's banner listener (an ad service, not rebuilt).
 */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
