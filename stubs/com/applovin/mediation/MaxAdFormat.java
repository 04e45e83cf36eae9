package com.applovin.mediation;

import android.content.Context;
import android.util.Size;

/**
 * Stand-in for the ad SDK's ad formats (an ad service, not rebuilt).
 */
public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("Banner");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("Interstitial");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("Rewarded");
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("App Open");
    public static final MaxAdFormat NATIVE = new MaxAdFormat("Native");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Width and height in dp.
     */
    public Size getAdaptiveSize(Context context) {
        // Fixed at 320 by 50 here, while the SDK computes an adaptive banner's height from the
        // screen width.
        return new Size(320, 50);
    }
}
