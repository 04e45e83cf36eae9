package com.applovin.mediation;

/**
 * Stand-in for the ad SDK's revenue listener (an ad service, not rebuilt).
 */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
