package com.applovin.mediation;

/**
 * Stand-in for the ad SDK's reward (an ad service, not rebuilt).
 */
public final class MaxReward {
}
