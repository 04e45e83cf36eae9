/*
 * Connects a game runner to the AppLovin MAX ad SDK. Public methods called by the runner create,
 * load, show, hide and remove banner, interstitial, rewarded, app-open and native ads, and SDK
 * callbacks are turned into asynchronous DS map events, each tagged with a "type" string. Much of
 * the view and SDK work is posted to RunnerActivity.ViewHandler, while the isReady and isVisible
 * queries read fields directly and return 1.0 or 0.0. Each format keeps one SDK object in a field,
 * so for the full-screen and native formats an Init call must come before LoadAd or ShowAd;
 * otherwise the null checks make those calls do nothing. Revenue callbacks from every format go
 * through sendAdRevenueData, which sends both a runner event and a Firebase ad_impression event,
 * while a single-thread executor runs the connectivity probes.
 */
package com.mivadex.massagevibratorforwomen;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yoyogames.runner.RunnerJNILib;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplovinMAX extends RunnerSocial implements AppLovinSdk.SdkInitializationListener {

    /**
     * Static field, so it is read once, when the class is initialised; every view and SDK object
     * below is built against the activity that was current at that moment.
     */
    public static Activity activity = RunnerActivity.CurrentActivity;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxAdView adView;
    private MaxAppOpenAd appOpenAd;
    private MaxNativeAdLoader nativeAdLoader;
    /**
     * Holds the latest loaded native ad so the loader can destroy it before a replacement is
     * stored; Native_isReady and Native_isVisible also test it.
     */
    private MaxAd nativeAd;
    private MaxNativeAdView nativeAdView;
    /**
     * FrameLayout added to the content root that hosts nativeAdView; its margins place the native
     * ad, and it stays null until Native_Create runs.
     */
    private FrameLayout nativeAdContainer;
    /**
     * Single thread, so connectivity checks run one at a time in call order, and their blocking
     * HTTP calls stay off the runner and UI threads.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();


    /**
     * Passed to the initialization configuration builder in ApplovinMax_SdkInitialization.
     */
    private static final String APPLOVIN_SDK_KEY        = "YOUR_APPLOVIN_SDK_KEY";
    private static final String APPLOVIN_AD_REVIEW_KEY  = "YOUR_APPLOVIN_AD_REVIEW_KEY";

    /**
     * Event kind given to every CreateAsynEventWithDSMap call in this class.
     */
    private static final int EVENT_OTHER_SOCIAL = 70;

    /**
     * Turns null into "" so every DsMapAddString call below receives a string.
     */
    private static String orEmpty(String s) { return s == null ? "" : s; }

    /**
     * Builds a fresh DS map holding only the "type" key and posts it as an async event.
     */
    private void fire(String type) {
        int dsMap = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMap, "type", type);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, EVENT_OTHER_SOCIAL);
    }
    /**
     * Adds ad_unit_id only when it is non-null, so a null id produces the same map as fire(type).
     */
    private void fire(String type, @Nullable String adUnitId) {
        int dsMap = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMap, "type", type);
        if (adUnitId != null) RunnerJNILib.DsMapAddString(dsMap, "ad_unit_id", adUnitId);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, EVENT_OTHER_SOCIAL);
    }

    /**
     * Carries the error message, or "" when it is null, and the numeric code, but no ad unit id.
     * Callers that need both send two events, as the banner load failure does.
     */
    private void fireError(String type, MaxError e) {
        int dsMap = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMap, "type", type);
        RunnerJNILib.DsMapAddString(dsMap, "error_message", orEmpty(e.getMessage()));
        RunnerJNILib.DsMapAddDouble(dsMap, "error_code", e.getCode());
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, EVENT_OTHER_SOCIAL);
    }

    /**
     * Detaches the banner from whatever parent currently holds it, not only the content root, so
     * the replacement in Banner_Create can be added without a second parent.
     */
    private void removeCurrentBannerFromParent() {
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
        }
    }

    /**
     * Expects a label already passed through normalizeMaxFormat. For example "interstitial_video"
     * becomes "interstitial", which maps to 3. Any label left unmatched, such as one passed
     * through unchanged, maps to -1.
     */
    private static int formatToTypeCode(String f) {
        switch (f) {
            case "rewarded":              return 1;
            case "app_open":              return 2;
            case "interstitial":          return 3;
            case "rewarded_interstitial": return 4;
            case "banner":                return 5;
            case "native":                return 6;
            case "mrec":                  return 10;
            default:                      return -1;
        }
    }

    /**
     * Lowercases with Locale.US so the device language cannot change the letters, then trims and
     * turns spaces and hyphens into underscores: "Rewarded Interstitial" gives
     * "rewarded_interstitial" and "App-Open" gives "app_open". The only renaming case is
     * "interstitial_video"; every other value comes back in this normalized form.
     */
    private static String normalizeMaxFormat(String format) {
        String f = format.toLowerCase(Locale.US).trim().replace(' ', '_').replace('-', '_');
        switch (f) {
            case "interstitial_video": return "interstitial";
            case "app_open":           return "app_open";
            case "banner":             return "banner";
            case "native":             return "native";
            case "rewarded":           return "rewarded";
            case "rewarded_interstitial": return "rewarded_interstitial";
            case "mrec":               return "mrec";
            case "interstitial":       return "interstitial";
            default:                   return f;
        }
    }

    /**
     * Checks run top to bottom and the first substring match wins. For example "Google AdMob"
     * returns "admob" before the "gam" test is reached, and "Facebook Audience Network" returns
     * "meta". A null name gives "".
     */
    @NonNull
    private static String normalizeNetworkName(String networkName) {
        if (networkName == null) return "";
        String n = networkName.trim().toLowerCase(Locale.US);

        // AdMob / Google Ad Manager
        if (n.contains("admob"))         return "admob";
        if (n.contains("google ad manager") || n.contains("gam")) return "gam";

        // Meta / Facebook
        if (n.contains("meta") || n.contains("facebook") || n.contains("audience"))
            return "meta";

        // AppLovin interne
        if (n.contains("applovin"))      return "applovin";

        if (n.contains("unity"))         return "unityads";
        if (n.contains("chartboost"))    return "chartboost";
        if (n.contains("vungle"))        return "vungle";
        if (n.contains("mintegral"))     return "mintegral";
        if (n.contains("pangle"))        return "pangle";
        if (n.contains("ironsource"))    return "ironsource";
        if (n.contains("fyber"))         return "fyber";
        if (n.contains("tapjoy"))        return "tapjoy";
        if (n.contains("bidmachine"))    return "bidmachine";
        if (n.contains("maio"))          return "maio";

        // Names that match no rule come back trimmed and lowercased.
        return n;
    }

    /**
     * Called from every revenue listener. It sends the same impression twice: once to the runner
     * in micros and once to Firebase as a raw value.
     */
    private void sendAdRevenueData(@NonNull MaxAd ad) {
        final String adUnitId  = orEmpty(ad.getAdUnitId());
        final String rawFormat = ad.getFormat().getLabel();
        final String format    = normalizeMaxFormat(rawFormat);
        final String network   = normalizeNetworkName(orEmpty(ad.getNetworkName()));
        final double revenue   = ad.getRevenue();
        int typeCode = formatToTypeCode(format);
        // --- Push GML ---
        int dsMap = RunnerJNILib.jCreateDsMap(null, null, null);
        // Uses the same key set as sendZeroRevenueImpression, so both reach the runner in one
        // shape. ad_type_label and ad_format both receive the normalized format, and
        // ad_source_name and ad_platform both receive the network name.
        RunnerJNILib.DsMapAddString(dsMap, "type", "ApplovinMax_OnPaidEvent");
        RunnerJNILib.DsMapAddString(dsMap, "unit_id",         adUnitId);
        RunnerJNILib.DsMapAddDouble(dsMap, "ad_type", typeCode);
        RunnerJNILib.DsMapAddString(dsMap, "ad_type_label",   format);
        RunnerJNILib.DsMapAddString(dsMap, "ad_format",   format);
        // The long cast truncates toward zero, so fractions of a micro are dropped. For example a
        // revenue of 0.25 gives 250000. The result is then stored as a double.
        RunnerJNILib.DsMapAddDouble(dsMap, "micros",            (long) (revenue * 1_000_000));
        // The currency is fixed in the code; the revenue value is not converted.
        RunnerJNILib.DsMapAddString(dsMap, "currency_code",   "USD");
        RunnerJNILib.DsMapAddString(dsMap, "ad_source_name",    network);
        RunnerJNILib.DsMapAddString(dsMap, "ad_platform",  network);
        RunnerJNILib.DsMapAddString(dsMap, "mediation_platform","max");
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, EVENT_OTHER_SOCIAL);

        // --- Push Firebase Analytics ---
        Bundle params = new Bundle();
        params.putString("ad_platform",  "max");
        params.putString("ad_source",    network);
        params.putString("ad_format",    format);
        params.putString("ad_unit_name", adUnitId);
        params.putString("currency",     "USD");
        params.putDouble("value", revenue);
        FirebaseAnalytics.getInstance(activity).logEvent("ad_impression", params);
    }

    /**
     * Sends the same runner map as sendAdRevenueData but with micros set to 0 and no Firebase
     * event, then posts a plain event with the given type.
     */
    private void sendZeroRevenueImpression(@NonNull MaxAd ad, @NonNull String type) {
        final String adUnitId  = orEmpty(ad.getAdUnitId());
        final String rawFormat = ad.getFormat().getLabel();
        final String format    = normalizeMaxFormat(rawFormat);
        final String network   = normalizeNetworkName(orEmpty(ad.getNetworkName()));

        int typeCode = formatToTypeCode(format);
        int dsMap = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMap, "type", "ApplovinMax_OnPaidEvent");
        RunnerJNILib.DsMapAddString(dsMap, "unit_id",          adUnitId);
        RunnerJNILib.DsMapAddDouble(dsMap, "ad_type",              typeCode);
        RunnerJNILib.DsMapAddString(dsMap, "ad_type_label",    format);
        RunnerJNILib.DsMapAddString(dsMap, "ad_format",    format);
        RunnerJNILib.DsMapAddDouble(dsMap, "micros",            0.0);           // ← 0 micro
        RunnerJNILib.DsMapAddString(dsMap, "currency_code",    "USD");
        RunnerJNILib.DsMapAddString(dsMap, "ad_source_name",      network);
        RunnerJNILib.DsMapAddString(dsMap, "ad_platform",   network);
        RunnerJNILib.DsMapAddString(dsMap, "mediation_platform","max");
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, EVENT_OTHER_SOCIAL);

        // Posted after the revenue map, so the runner receives the impression event before this
        // one.
        fire(type);
    }

    /* ===================== MAX Initialization ===================== */
    public void ApplovinMax_SdkInitialization() {
        // Built and started on ViewHandler. Passing this as the listener routes completion to
        // onSdkInitialized below.
        RunnerActivity.ViewHandler.post(() -> {
            final AppLovinSdkInitializationConfiguration initConfig =
                    AppLovinSdkInitializationConfiguration.builder(APPLOVIN_SDK_KEY, activity)
                            .setMediationProvider        (AppLovinMediationProvider.MAX)
                            .build();

            final AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
            sdk.getSettings().setVerboseLogging(true);
            sdk.initialize(initConfig, this);
        });
    }

    /**
     * The configuration argument is not read; the runner receives only the event type, after which
     * it can call the format Init methods.
     */
    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        int dsMap = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMap, "type", "ApplovinMax_SdkInitialization");
        RunnerJNILib.CreateAsynEventWithDSMap(dsMap, EVENT_OTHER_SOCIAL);
    }

    /* ===================== Banner ===================== */
    public void ApplovinMax_Banner_Create(String adUnitId, double isBottom) {
        // Runs on ViewHandler. Any existing banner is detached and destroyed first, so at most one
        // banner is held in adView.
        RunnerActivity.ViewHandler.post(() -> {

            removeCurrentBannerFromParent();

            if (adView != null) {
                adView.destroy();
                adView = null;
            }

            adView = new MaxAdView(adUnitId, MaxAdFormat.BANNER, activity);
            adView.setExtraParameter("adaptive_banner", "true");
            // One listener object receives both the ad lifecycle callbacks and the revenue
            // callback.
            BannerListener bannerListener=new BannerListener();
            adView.setListener(bannerListener);
            adView.setRevenueListener(bannerListener);

            // The adaptive banner height for this activity is in dp and is converted to pixels
            // with the screen density. For example 50 dp at density 2.0 gives 100 px.
            int fallbackHeightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();

            int heightPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, fallbackHeightDp, activity.getResources().getDisplayMetrics()
            );

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, heightPx
            );
            // Only an exact 0.0 places the banner at the top; any other value, including 0.5,
            // places it at the bottom.
            params.gravity = (isBottom == 0.0)
                    ? android.view.Gravity.TOP | android.view.Gravity.CENTER
                    : android.view.Gravity.BOTTOM | android.view.Gravity.CENTER;

            adView.setLayoutParams(params);
            adView.setBackgroundColor(Color.BLACK);

            // The banner is attached to the content root before loadAd, so the loaded ad appears
            // in place.
            ViewGroup root = activity.findViewById(android.R.id.content);
            root.addView(adView);

            adView.loadAd();
        });
    }

    /**
     * Values of 0.5 and above hide the banner. Auto refresh stops while it is GONE and restarts
     * when it is shown, so a hidden banner does not keep reloading.
     */
    public void ApplovinMax_Banner_Hide(double isHidden) {
        RunnerActivity.ViewHandler.post(() -> {
            if (adView == null) return;
            boolean hide = isHidden >= 0.5;

            if (hide) {
                adView.stopAutoRefresh();
                adView.setVisibility(View.GONE);
            } else {
                adView.setVisibility(View.VISIBLE);
                adView.startAutoRefresh();
            }
        });
    }

    /**
     * Removes the banner from the content root, destroys it and clears the field, so later Hide
     * and isVisible calls see no banner.
     */
    public void ApplovinMax_Banner_Remove() {
        RunnerActivity.ViewHandler.post(() -> {
            if (adView != null) {
                ViewGroup root = activity.findViewById(android.R.id.content);
                root.removeView(adView);
                adView.destroy();
                adView = null;
            }
        });
    }

    /**
     * Reads the field on the calling thread, so right after Create or Hide it may still report the
     * state from before the posted task ran.
     */
    public double ApplovinMax_Banner_isVisible() { return (adView != null && adView.getVisibility() == View.VISIBLE) ? 1.0 : 0.0; }

    /**
     * Load success and load failure include the ad unit id. A failure sends two events with the
     * same type: one with the id and one with the error details. Displayed and hidden are ignored.
     */
    public final class BannerListener implements MaxAdViewAdListener, MaxAdRevenueListener {
        @Override public void onAdLoaded(MaxAd ad)       { fire("ApplovinMax_Banner_onAdLoaded", ad.getAdUnitId()); Log.i("MAX", "Banner ▶ onAdLoaded"); }
        @Override public void onAdLoadFailed(String adUnitId, MaxError error)     { fire("ApplovinMax_Banner_onAdLoadFailed", adUnitId); fireError("ApplovinMax_Banner_onAdLoadFailed", error); }
        @Override public void onAdDisplayed(MaxAd ad)    {}
        @Override public void onAdHidden(MaxAd ad)       {}
        @Override public void onAdClicked(MaxAd ad)      { fire("ApplovinMax_Banner_onAdClicked"); }
        @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) { fireError("ApplovinMax_Banner_onAdDisplayFailed", error); }
        @Override public void onAdExpanded(MaxAd ad)     { fire("ApplovinMax_Banner_onAdExpanded"); }
        @Override public void onAdCollapsed(MaxAd ad)    { fire("ApplovinMax_Banner_onAdCollapsed"); }
        @Override public void onAdRevenuePaid(MaxAd ad)  { sendAdRevenueData(ad); }
    }

    /* ===================== Interstitial ===================== */
    public void ApplovinMax_Interstitial_Init(String adUnitId) {
        interstitialAd = new MaxInterstitialAd(adUnitId, activity);
        InterstitialListener interstitialListener =new InterstitialListener();
        interstitialAd.setListener(interstitialListener);
        interstitialAd.setRevenueListener(interstitialListener);
    }

    /**
     * Skipped when an ad is already ready, so repeated calls do not reload a loaded ad; the load
     * itself is posted to ViewHandler.
     */
    public void ApplovinMax_Interstitial_LoadAd() {
        if (interstitialAd != null && !interstitialAd.isReady()) RunnerActivity.ViewHandler.post(interstitialAd::loadAd);
    }

    public double ApplovinMax_Interstitial_isReady() { return (interstitialAd != null && interstitialAd.isReady()) ? 1.0 : 0.0; }

    /**
     * Readiness is checked on the calling thread before showAd is posted. When nothing is ready
     * the call does nothing and fires no event.
     */
    public void ApplovinMax_Interstitial_ShowAd() {
        if (interstitialAd != null && interstitialAd.isReady()) RunnerActivity.ViewHandler.post(interstitialAd::showAd);
    }

    /**
     * Interstitial events carry only their type, without an ad unit id.
     */
    public final class InterstitialListener implements MaxAdListener, MaxAdRevenueListener {
        @Override public void onAdLoaded(MaxAd ad) { fire("ApplovinMax_Interstitial_onAdLoaded"); }
        @Override public void onAdLoadFailed(String adUnitId, MaxError error) { fireError("ApplovinMax_Interstitial_onAdLoadFailed", error); }
        @Override public void onAdDisplayed(MaxAd ad) { fire("ApplovinMax_Interstitial_onAdDisplayed"); }
        @Override public void onAdHidden(MaxAd ad) { fire("ApplovinMax_Interstitial_onAdHidden"); }
        @Override public void onAdClicked(MaxAd ad) { fire("ApplovinMax_Interstitial_onAdClicked"); }
        @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) { fireError("ApplovinMax_Interstitial_onAdDisplayFailed", error); }
        @Override public void onAdRevenuePaid(MaxAd ad)  { sendAdRevenueData(ad); }
    }

    /* ===================== Rewarded ===================== */
    public void ApplovinMax_Rewarded_Init(String adUnitId) {
        // Obtained through MaxRewardedAd.getInstance rather than a constructor, then given one
        // listener for both ad events and revenue.
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
        RewardedListener rewardedListener =new RewardedListener();
        rewardedAd.setListener(rewardedListener);
        rewardedAd.setRevenueListener(rewardedListener);
    }

    /**
     * Like the interstitial, this skips the load when an ad is already ready.
     */
    public void ApplovinMax_Rewarded_LoadAd() {
        if (rewardedAd != null && !rewardedAd.isReady()) RunnerActivity.ViewHandler.post(rewardedAd::loadAd);
    }

    public double ApplovinMax_Rewarded_isReady() { return (rewardedAd != null && rewardedAd.isReady()) ? 1.0 : 0.0; }

    public void ApplovinMax_Rewarded_ShowAd() {
        if (rewardedAd != null && rewardedAd.isReady()) RunnerActivity.ViewHandler.post(rewardedAd::showAd);
    }

    public final class RewardedListener implements MaxRewardedAdListener, MaxAdRevenueListener {
        @Override public void onAdLoaded(MaxAd ad)       { fire("ApplovinMax_Rewarded_onAdLoaded"); Log.i("MAX", "Reward ▶ onAdLoaded"); }
        @Override public void onAdLoadFailed(String adUnitId, MaxError error)   { fireError("ApplovinMax_Rewarded_onAdLoadFailed", error); }
        @Override public void onAdDisplayed(MaxAd ad)    { fire("ApplovinMax_Rewarded_onAdDisplayed"); }
        /**
         * After the hidden event, it posts a destroy of the current object followed by Init with
         * the same unit id, so fresh listeners are in place. Init does not load, so the next show
         * needs an explicit LoadAd first.
         */
        @Override public void onAdHidden(MaxAd ad)       { fire("ApplovinMax_Rewarded_onAdHidden"); RunnerActivity.ViewHandler.post(() -> { rewardedAd.destroy(); ApplovinMax_Rewarded_Init(ad.getAdUnitId()); }); }
        @Override public void onAdClicked(MaxAd ad)     { fire("ApplovinMax_Rewarded_onAdClicked"); }
        @Override public void onAdDisplayFailed(MaxAd ad, MaxError e){ fireError("ApplovinMax_Rewarded_onAdDisplayFailed", e); }
        /**
         * Only the event type is forwarded; the reward amount and label are not read.
         */
        @Override public void onUserRewarded(MaxAd ad, MaxReward r){ fire("ApplovinMax_Rewarded_onUserRewarded"); }
        @Override public void onAdRevenuePaid(MaxAd ad)  { sendAdRevenueData(ad); }
    }

    /* ===================== OpenApp  ===================== */
    public void ApplovinMax_OpenApp_Init(String adUnitId) {
        // Unlike the interstitial and rewarded Init methods, this one is posted. appOpenAd stays
        // null until the task runs, so a LoadAd issued immediately from another thread may find
        // null and do nothing.
        RunnerActivity.ViewHandler.post(() -> {
            appOpenAd = new MaxAppOpenAd(adUnitId, activity);
            AppOpenListener appOpenListener=new AppOpenListener();
            appOpenAd.setListener(appOpenListener);
            appOpenAd.setRevenueListener(appOpenListener);
        });
    }

    public void ApplovinMax_OpenApp_LoadAd() {
        if (appOpenAd != null && !appOpenAd.isReady()) RunnerActivity.ViewHandler.post(appOpenAd::loadAd);
    }

    public double ApplovinMax_OpenApp_isReady() { return (appOpenAd != null && appOpenAd.isReady()) ? 1.0 : 0.0; }

    public void ApplovinMax_OpenApp_ShowAd() {
        if (appOpenAd != null && appOpenAd.isReady()) RunnerActivity.ViewHandler.post(appOpenAd::showAd);
    }

    /**
     * Same event pattern as the interstitial listener, with OpenApp type names.
     */
    public final class AppOpenListener implements MaxAdListener, MaxAdRevenueListener {
        @Override public void onAdLoaded(MaxAd ad) { fire("ApplovinMax_OpenApp_onAdLoaded"); }
        @Override public void onAdLoadFailed(String adUnitId, MaxError error) { fireError("ApplovinMax_OpenApp_onAdLoadFailed", error); }
        @Override public void onAdDisplayed(MaxAd ad) { fire("ApplovinMax_OpenApp_onAdDisplayed"); }
        @Override public void onAdHidden(MaxAd ad) { fire("ApplovinMax_OpenApp_onAdHidden"); }
        @Override public void onAdClicked(MaxAd ad) { fire("ApplovinMax_OpenApp_onAdClicked"); }
        @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) { fireError("ApplovinMax_OpenApp_onAdDisplayFailed", error); }
        @Override public void onAdRevenuePaid(MaxAd ad)  { sendAdRevenueData(ad); }
    }

    /* ===================== Native ===================== */
    public void ApplovinMax_Native_Init(String native_id) {
        // Creates the loader and its listeners on ViewHandler. Every load replaces the stored ad
        // and view through onNativeAdLoaded.
        RunnerActivity.ViewHandler.post(() -> {
            nativeAdLoader = new MaxNativeAdLoader(native_id, activity);
            nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(@Nullable MaxNativeAdView nativeAdView, MaxAd ad) {
                    // The previous ad is destroyed through the loader before it is replaced, so
                    // only one native ad is held at a time.
                    if (nativeAd != null) nativeAdLoader.destroy(nativeAd);
                    nativeAd = ad;
                    // The parameter shadows the field, so the outer field is reached through
                    // ApplovinMAX.this to remove the old view.
                    if (ApplovinMAX.this.nativeAdView != null && nativeAdContainer != null) {
                        nativeAdContainer.removeView(ApplovinMAX.this.nativeAdView);
                    }
                    ApplovinMAX.this.nativeAdView = nativeAdView;
                    // If no container exists yet, the view is stored but not attached. It appears
                    // only after a later load, such as the one Native_Create starts, once the
                    // container exists.
                    if (nativeAdContainer != null && nativeAdView != null) {
                        nativeAdContainer.addView(nativeAdView);
                    }
                    fire("ApplovinMax_Native_onAdLoaded");
                }

                @Override
                public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                    fireError("ApplovinMax_Native_onAdLoadFailed", error);
                }

                @Override
                public void onNativeAdClicked(MaxAd ad) { fire("ApplovinMax_Native_onAdClicked"); }
            });

            // Native revenue goes through the same path as the other formats.
            nativeAdLoader.setRevenueListener(ad -> ApplovinMAX.this.sendAdRevenueData(ad));
        });
    }

    /**
     * Calls loadAd directly on the calling thread and does nothing before Native_Init has run.
     */
    public void ApplovinMax_Native_LoadAd() { if (nativeAdLoader != null) nativeAdLoader.loadAd(); }

    /**
     * The coordinates are pixel margins, truncated by the int cast: 120.7 becomes 120. The first
     * call creates a wrap-content container on the content root; later calls only move it.
     */
    public void ApplovinMax_Native_Create(double xx, double yy) {
        RunnerActivity.ViewHandler.post(() -> {
            if (nativeAdLoader == null) return;
            if (nativeAdContainer == null) {
                nativeAdContainer = new FrameLayout(activity);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) xx;
                params.topMargin  = (int) yy;
                nativeAdContainer.setLayoutParams(params);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(nativeAdContainer);
            } else {
                // The cast holds after Native_NativeAd_SetPosition too, because
                // FrameLayout.LayoutParams is a subclass of MarginLayoutParams.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) nativeAdContainer.getLayoutParams();
                lp.leftMargin = (int) xx; lp.topMargin  = (int) yy;
                nativeAdContainer.setLayoutParams(lp);
            }
            // Every Create starts a new load, and onNativeAdLoaded then swaps the shown ad for the
            // new one.
            nativeAdLoader.loadAd();
        });
    }

    /**
     * Posts through runOnUiThread rather than ViewHandler. It replaces the container's parameters
     * with full width and a fixed 250 dp height, so afterwards the container no longer wraps its
     * content. For example, at density 2.0 the height is 500 px.
     */
    public void ApplovinMax_NativeAd_SetPosition(final double x, final double y) { RunnerActivity.CurrentActivity.runOnUiThread(new Runnable() { public void run() {
        if (nativeAdContainer != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 250, activity.getResources().getDisplayMetrics()));
            lp.leftMargin = (int) x; lp.topMargin  = (int) y;
            nativeAdContainer.setLayoutParams(lp);
        }
    }}); }
    /**
     * Returns 1.0 from the first successful load until Native_Remove, whether or not the ad is
     * attached or visible.
     */
    public double ApplovinMax_Native_isReady() { return (nativeAd != null) ? 1.0 : 0.0; }

    /**
     * Uses the same 0.5 threshold as the banner; GONE also frees the layout space.
     */
    public void ApplovinMax_Native_Hide(double isHidden) {
        RunnerActivity.ViewHandler.post(() -> {
            if (nativeAdContainer != null) {
                nativeAdContainer.setVisibility(isHidden >= 0.5 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Requires a visible container as well as a loaded ad and view; a view stored before the
     * container existed still counts.
     */
    public double ApplovinMax_Native_isVisible() {
        return (nativeAdContainer != null
                && nativeAdContainer.getVisibility() == View.VISIBLE
                && nativeAdView != null && nativeAd != null) ? 1.0 : 0.0;
    }

    /**
     * Detaches and empties the container, then destroys the ad through the loader. The loader is
     * kept, so a later Native_Create works without a new Init.
     */
    public void ApplovinMax_Native_Remove() {
        RunnerActivity.ViewHandler.post(() -> {
            if (nativeAdContainer != null) {
                ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(nativeAdContainer);
                nativeAdContainer.removeAllViews();
                nativeAdContainer = null;
            }
            if (nativeAd != null && nativeAdLoader != null) {
                nativeAdLoader.destroy(nativeAd); nativeAd = null;
            }
            nativeAdView = null;
        });
    }

    /**
     * Only exactly 2.0 grants consent; 0.0, 1.0 and any other value set consent to false.
     */
    public void ApplovinMax_SetUserConsent(double iUserConsent) {
        boolean consent = (iUserConsent == 2.0);

        AppLovinPrivacySettings.setHasUserConsent(consent, activity);
        Log.i("yoyo", "AppLovin -> setHasUserConsent(" + consent + ")");
    }

    /* ===================== Connection and ad block ===================== */
    public double ApplovinMax_CheckConnectionAndAdBlock() {
        // Returns 0.0 at once; the real result arrives later as one of three async events.
        executorService.execute(this::checkConnectionAndAdBlock);
        return 0.0;
    }

    private void checkConnectionAndAdBlock() {
        // The ad host is probed only when the general probe succeeds. Each probe may wait up to
        // its 3000 ms connect timeout plus its 3000 ms read timeout.
        boolean hasInternet = hasInternetConnection("https://www.google.com", 3000);
        boolean reachable   = hasInternet && hasInternetConnection("https://d.applovin.com/", 3000);
        int DSMap = RunnerJNILib.jCreateDsMap(null, null, null);
        // No general connectivity reports no internet. General success with the ad host failing
        // reports a possible ad block. Both succeeding reports that ads are reachable.
        if (!hasInternet) RunnerJNILib.DsMapAddString(DSMap, "type", "AppLovinMax_OnNoInternetConnection");
        else if (!reachable) RunnerJNILib.DsMapAddString(DSMap, "type", "AppLovinMax_OnPossibleAdBlockDetected");
        else RunnerJNILib.DsMapAddString(DSMap, "type", "AppLovinMax_OnAdsAreReachable");
        RunnerJNILib.CreateAsynEventWithDSMap(DSMap, EVENT_OTHER_SOCIAL);
    }

    /**
     * Any status from 200 to 399 counts as reachable: 200 and 301 give true, while 404 and 500
     * give false. Any exception, such as a timeout, a DNS failure or a bad URL, also gives false.
     */
    private boolean hasInternetConnection(String urlString, int timeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // Redirects are followed; a redirect the connection does not follow still returns its
            // 3xx code, which counts as reachable.
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "GameMaker-AdCheck/1.0");
            conn.connect();
            int code = conn.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Exception e) { return false; }
        finally { if (conn != null) conn.disconnect(); }
    }

}
