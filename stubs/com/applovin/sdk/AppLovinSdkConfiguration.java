package com.applovin.sdk;

/**
 * Stand-in for the ad SDK's configuration after initialisation (an ad service, not rebuilt).
 */
public final class AppLovinSdkConfiguration {
}
