package com.applovin.mediation;

/**
 * Stand-in for the ad SDK's loaded ad (an ad service, not rebuilt). Each ad takes the network
 * name and revenue that the example or a test set before it loaded.
 */
public final class MaxAd {
    public static volatile String nextNetworkName = "AppLovin";
    public static volatile double nextRevenue;
    /** When set, a shown fullscreen ad is clicked while it is on screen. */
    public static volatile boolean clickOnShow;

    private final String adUnitId;
    private final MaxAdFormat format;
    /**
     * Taken from the static next values at construction, not from a served ad as in the SDK.
     */
    private final String networkName = nextNetworkName;
    private final double revenue = nextRevenue;

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return networkName;
    }

    public double getRevenue() {
        return revenue;
    }
}
