/*
 * A blank view here, without the SDK's asset subviews.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's native-ad view (an ad service, not rebuilt).
 */
public final class MaxNativeAdView extends FrameLayout {
    public MaxNativeAdView(Context context) {
        super(context);
    }
}
