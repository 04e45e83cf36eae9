/*
 * Robolectric tests of the ApplovinMAX bridge. Each test calls the bridge's functions and runs the
 * main looper with idle() so posted UI work executes. It then checks the views placed in the
 * activity's content and the events sent to the game through RunnerJNILib, read back by their
 * type. The ad classes let a test choose the network name, the revenue and whether showing also
 * clicks. A static URL handler answers https requests from hostAnswers for the connectivity probe,
 * and setUp gives each test a fresh activity, cleared event lists and default ad values.
 */
package com.mivadex.massagevibratorforwomen;

import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yoyogames.runner.RunnerJNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplovinMAXTest {
    /** Answers of the probe's hosts; a host not listed refuses the connection. */
    private static final Map<String, Integer> hostAnswers = new ConcurrentHashMap<>();

    static {
        // Only https is handled here; returning null for other protocols leaves them to the
        // default handlers. URL accepts this factory once per JVM, so it is installed in the
        // static initializer.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() throws IOException {
                        // A host missing from hostAnswers fails here, and the probe sees it as
                        // unreachable.
                        if (!hostAnswers.containsKey(url.getHost())) {
                            throw new ConnectException("refused");
                        }
                    }

                    @Override
                    public int getResponseCode() throws IOException {
                        // Connecting first means an unlisted host fails even when the caller reads
                        // the code without calling connect.
                        connect();
                        return hostAnswers.get(url.getHost());
                    }

                    // Nothing to release; disconnect and usingProxy are abstract in
                    // HttpURLConnection and must be provided.
                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    private ApplovinMAX max;
    /**
     * The activity's content frame, where banner and native views are added as children.
     */
    private ViewGroup content;

    @Before
    public void setUp() {
        // The event list is static, so it is cleared before each test; indexes in the assertions
        // count from this point.
        RunnerJNILib.events.clear();
        RunnerActivity runner = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        // The bridge reads its activity from this static field, so the field is set before the
        // bridge is made.
        ApplovinMAX.activity = runner;
        FirebaseAnalytics.getInstance(runner).events.clear();
        content = runner.findViewById(android.R.id.content);
        // Every ad that loads reports this network and revenue until a test changes them.
        MaxAd.nextNetworkName = "AppLovin";
        MaxAd.nextRevenue = 0.0012345;
        max = new ApplovinMAX();
    }

    @Test
    public void sdkInitialisationIsAnsweredWithItsEvent() {
        max.ApplovinMax_SdkInitialization();
        idle();
        assertEquals(Collections.singletonList("ApplovinMax_SdkInitialization"), types());
        // The event carries this code as well as its type.
        assertEquals(70, RunnerJNILib.events.get(0).eventCode);
    }

    @Test
    public void bannerIsReplacedPlacedHiddenShownAndRemoved() {
        max.ApplovinMax_Banner_Create("banner", 1.0);
        // A second create replaces the first banner, so one view remains; position 0.0 puts it at
        // the top.
        max.ApplovinMax_Banner_Create("banner", 0.0);
        idle();
        assertEquals(1, content.getChildCount());
        MaxAdView banner = (MaxAdView) content.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER, params.gravity);
        // The height is 50 dp converted to pixels, e.g. 100 px at density 2.
        assertEquals((int) (50 * banner.getResources().getDisplayMetrics().density), params.height);
        // Each create loads once and reports its revenue, so there is one loaded-and-paid pair per
        // create.
        assertEquals(Arrays.asList("ApplovinMax_Banner_onAdLoaded", "ApplovinMax_OnPaidEvent",
                "ApplovinMax_Banner_onAdLoaded", "ApplovinMax_OnPaidEvent"), types());
        assertEquals("banner", RunnerJNILib.events.get(0).map.get("ad_unit_id"));

        // 0.5 hides the banner and stops auto refresh; 0.49 shows it again and restarts refresh.
        max.ApplovinMax_Banner_Hide(0.5);
        idle();
        assertEquals(0.0, max.ApplovinMax_Banner_isVisible(), 0);
        assertFalse(banner.isAutoRefreshing());
        max.ApplovinMax_Banner_Hide(0.49);
        idle();
        assertEquals(1.0, max.ApplovinMax_Banner_isVisible(), 0);
        assertTrue(banner.isAutoRefreshing());

        max.ApplovinMax_Banner_Remove();
        idle();
        assertEquals(0, content.getChildCount());
        assertEquals(0.0, max.ApplovinMax_Banner_isVisible(), 0);

        // Position 0.3 places the new banner at the bottom.
        max.ApplovinMax_Banner_Create("banner", 0.3);
        idle();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).gravity);

        // Remove, create and remove are queued with no idle between them; run in order, they leave
        // nothing behind.
        max.ApplovinMax_Banner_Remove();
        max.ApplovinMax_Banner_Create("banner", 1.0);
        max.ApplovinMax_Banner_Remove();
        idle();
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void bannerLoadFailureSendsTwoEventsOfOneType() {
        // An empty ad unit id fails the load, and the game receives two events of that one type.
        max.ApplovinMax_Banner_Create("", 1.0);
        idle();
        assertEquals(Arrays.asList("ApplovinMax_Banner_onAdLoadFailed", "ApplovinMax_Banner_onAdLoadFailed"), types());
        assertEquals("", RunnerJNILib.events.get(0).map.get("ad_unit_id"));
        assertEquals("Invalid ad unit id", RunnerJNILib.events.get(1).map.get("error_message"));
        // Numbers reach the game as doubles, so the code -1 arrives as -1.0.
        assertEquals(-1.0, RunnerJNILib.events.get(1).map.get("error_code"));
    }

    @Test
    public void interstitialLoadsOnlyWhenNotReadyAndShowsOnlyWhenReady() {
        max.ApplovinMax_Interstitial_Init("interstitial");
        // Showing before any load sends no event at all.
        max.ApplovinMax_Interstitial_ShowAd();
        idle();
        assertTrue(types().isEmpty());

        max.ApplovinMax_Interstitial_LoadAd();
        idle();
        // The second load finds the ad ready and loads nothing, so only one onAdLoaded appears.
        max.ApplovinMax_Interstitial_LoadAd();
        idle();
        assertEquals(1.0, max.ApplovinMax_Interstitial_isReady(), 0);
        max.ApplovinMax_Interstitial_ShowAd();
        idle();
        assertEquals(Arrays.asList("ApplovinMax_Interstitial_onAdLoaded", "ApplovinMax_Interstitial_onAdDisplayed",
                "ApplovinMax_OnPaidEvent", "ApplovinMax_Interstitial_onAdHidden"), types());
        // Once hidden, the ad is not ready until it is loaded again.
        assertEquals(0.0, max.ApplovinMax_Interstitial_isReady(), 0);
    }

    @Test
    public void rewardedAdRewardsAndIsDestroyedWhenHiddenThenLoadsAgain() {
        max.ApplovinMax_Rewarded_Init("rewarded");
        max.ApplovinMax_Rewarded_LoadAd();
        idle();
        MaxRewardedAd shown = MaxRewardedAd.getInstance("rewarded", ApplovinMAX.activity);
        // With clickOnShow set, showing also clicks, which puts the clicked event between the paid
        // and reward events.
        MaxAd.clickOnShow = true;
        max.ApplovinMax_Rewarded_ShowAd();
        idle();
        MaxAd.clickOnShow = false;
        assertEquals(Arrays.asList("ApplovinMax_Rewarded_onAdLoaded", "ApplovinMax_Rewarded_onAdDisplayed",
                "ApplovinMax_OnPaidEvent", "ApplovinMax_Rewarded_onAdClicked", "ApplovinMax_Rewarded_onUserRewarded",
                "ApplovinMax_Rewarded_onAdHidden"), types());

        // The hidden ad's instance is gone: asking for the same unit now yields a different
        // object.
        assertNotSame(shown, MaxRewardedAd.getInstance("rewarded", ApplovinMAX.activity));

        max.ApplovinMax_Rewarded_LoadAd();
        idle();
        assertEquals(1.0, max.ApplovinMax_Rewarded_isReady(), 0);
        // The new load's event follows the six events of the first round, at index 6.
        assertEquals("ApplovinMax_Rewarded_onAdLoaded", types().get(6));
    }

    @Test
    public void appOpenAdIsCreatedOnTheViewThreadThenLoadedAndShown() {
        max.ApplovinMax_OpenApp_Init("app-open");
        // Load runs before idle lets the posted creation happen, so it finds no ad and sends
        // nothing.
        max.ApplovinMax_OpenApp_LoadAd();
        idle();
        assertTrue(types().isEmpty());

        max.ApplovinMax_OpenApp_LoadAd();
        idle();
        assertEquals(1.0, max.ApplovinMax_OpenApp_isReady(), 0);
        max.ApplovinMax_OpenApp_ShowAd();
        idle();
        assertEquals(Arrays.asList("ApplovinMax_OpenApp_onAdLoaded", "ApplovinMax_OpenApp_onAdDisplayed",
                "ApplovinMax_OnPaidEvent", "ApplovinMax_OpenApp_onAdHidden"), types());
    }

    @Test
    public void nativeAdIsPlacedMovedHiddenAndRemoved() {
        // Create before Init places nothing.
        max.ApplovinMax_Native_Create(10, 20);
        idle();
        assertEquals(0, content.getChildCount());

        max.ApplovinMax_Native_Init("native");
        max.ApplovinMax_Native_Create(10, 20);
        idle();
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        // The second Create argument becomes the top margin.
        assertEquals(20, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin);
        assertEquals(1, container.getChildCount());
        assertEquals(1.0, max.ApplovinMax_Native_isVisible(), 0);
        assertEquals(Arrays.asList("ApplovinMax_Native_onAdLoaded", "ApplovinMax_OnPaidEvent"), types());

        max.ApplovinMax_NativeAd_SetPosition(5, 300);
        idle();
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(300, moved.topMargin);
        // Moving keeps the container 250 dp tall, converted to pixels by the display density.
        assertEquals((int) (250 * container.getResources().getDisplayMetrics().density), moved.height);

        max.ApplovinMax_Native_Hide(1.0);
        idle();
        assertEquals(0.0, max.ApplovinMax_Native_isVisible(), 0);
        // Hiding keeps the loaded ad, so it stays ready; only Remove clears it.
        assertEquals(1.0, max.ApplovinMax_Native_isReady(), 0);

        max.ApplovinMax_Native_Remove();
        idle();
        assertEquals(0, content.getChildCount());
        assertEquals(0.0, max.ApplovinMax_Native_isReady(), 0);
    }

    @Test
    public void revenueReachesTheGameNormalisedAndFirebaseInDollars() {
        max.ApplovinMax_OpenApp_Init("app-open");
        idle();
        // Each pair holds a reported network name and the name the game should see; the last pair
        // shows an unknown name being trimmed and lower-cased.
        String[][] networks = {{"Google AdMob", "admob"}, {"Google Ad Manager", "gam"}, {"Facebook Audience", "meta"},
                {"AppLovin Bidding", "applovin"}, {"  Some New Network ", "some new network"}};
        for (String[] network : networks) {
            MaxAd.nextNetworkName = network[0];
            max.ApplovinMax_OpenApp_LoadAd();
            idle();
            max.ApplovinMax_OpenApp_ShowAd();
            idle();
            // Only the newest paid event belongs to this round's show.
            Map<String, Object> paid = paidEvents().get(paidEvents().size() - 1);
            assertEquals(network[1], paid.get("ad_source_name"));
            assertEquals(network[1], paid.get("ad_platform"));
        }
        Map<String, Object> paid = paidEvents().get(0);
        assertEquals("app_open", paid.get("ad_format"));
        assertEquals(2.0, paid.get("ad_type"));
        // Revenue of 0.0012345 dollars arrives as 1234 micros.
        assertEquals(1234.0, paid.get("micros"));
        assertEquals("max", paid.get("mediation_platform"));
        // Firebase gets the revenue unconverted, in dollars, together with the mediation and
        // source names.
        Bundle impression = FirebaseAnalytics.getInstance(ApplovinMAX.activity).events.get(0).second;
        assertEquals(0.0012345, impression.getDouble("value"), 0);
        assertEquals("max", impression.getString("ad_platform"));
        assertEquals("admob", impression.getString("ad_source"));

        // Zero revenue still sends a paid event, with 0 micros.
        MaxAd.nextRevenue = 0;
        max.ApplovinMax_OpenApp_LoadAd();
        idle();
        max.ApplovinMax_OpenApp_ShowAd();
        idle();
        assertEquals(0.0, paidEvents().get(paidEvents().size() - 1).get("micros"));
    }

    @Test
    public void consentIsGrantedOnlyForTwo() {
        max.ApplovinMax_SetUserConsent(2.0);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(ApplovinMAX.activity));
        // Setting 1.0 after 2.0 withdraws consent that had been granted.
        max.ApplovinMax_SetUserConsent(1.0);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(ApplovinMAX.activity));
    }

    @Test
    public void probeTellsNoInternetAdBlockAndReachableApart() throws InterruptedException {
        // hostAnswers is static, so it is emptied first; with no host listed, every connection is
        // refused.
        hostAnswers.clear();
        assertEquals("AppLovinMax_OnNoInternetConnection", probe());
        hostAnswers.put("www.google.com", 200);
        // The first host answers but the ad host returns 404, which reads as an ad block.
        hostAnswers.put("d.applovin.com", 404);
        assertEquals("AppLovinMax_OnPossibleAdBlockDetected", probe());
        // A 302 from the first host and a 204 from the ad host both count as reachable.
        hostAnswers.put("www.google.com", 302);
        hostAnswers.put("d.applovin.com", 204);
        assertEquals("AppLovinMax_OnAdsAreReachable", probe());
    }

    private String probe() throws InterruptedException {
        int before = RunnerJNILib.events.size();
        // The call returns 0.0 at once and sends its result later as an event from another thread.
        assertEquals(0.0, max.ApplovinMax_CheckConnectionAndAdBlock(), 0);
        // Polls for up to about 2 s (200 waits of 10 ms); if no event arrives, get(before) fails
        // the test.
        for (int i = 0; i < 200 && RunnerJNILib.events.size() == before; i++) {
            Thread.sleep(10);
        }
        return types().get(before);
    }

    /**
     * Runs the tasks queued on the main looper, where the bridge posts its view and ad work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each event's type string, in the order the events were sent.
     */
    private static List<String> types() {
        List<String> types = new ArrayList<>();
        RunnerJNILib.events.forEach(event -> types.add((String) event.map.get("type")));
        return types;
    }

    /**
     * Only the maps of the revenue events, in order.
     */
    private static List<Map<String, Object>> paidEvents() {
        List<Map<String, Object>> paid = new ArrayList<>();
        RunnerJNILib.events.forEach(event -> {
            if ("ApplovinMax_OnPaidEvent".equals(event.map.get("type"))) {
                paid.add(event.map);
            }
        });
        return paid;
    }
}
