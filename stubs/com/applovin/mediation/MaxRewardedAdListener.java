package com.applovin.mediation;

/**
 * Stand-in for the ad SDK's rewarded-ad listener (an ad service, not rebuilt).
 */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
