package com.applovin.sdk;

/**
 * Stand-in for the ad SDK's mediation provider names (an ad service, not rebuilt).
 */
public final class AppLovinMediationProvider {
    public static final String MAX = "max";
}
