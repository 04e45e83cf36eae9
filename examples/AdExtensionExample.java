/*
 * Drives the ad extension's game-facing functions in order under Robolectric and prints what comes
 * back. Each group of calls ends with step, which runs the tasks the extension posted to the main
 * looper and then prints the async events added to RunnerJNILib.events since the last step. The
 * printed counter is shared by all steps, so every event shows once, under the first step after it
 * arrived. Calls in a group depend on earlier ones, such as Init before LoadAd and LoadAd before a
 * ready ShowAd.
 */
import android.os.Looper;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivadex.massagevibratorforwomen.ApplovinMAX;
import com.mivadex.massagevibratorforwomen.RunnerActivity;
import com.yoyogames.runner.RunnerJNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ad extension's start. It does the game runner's part under Robolectric: it creates the
 * runner activity, then the extension, calls the extension's functions as game script would, and
 * prints every async event the game receives and every Firebase event.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExtensionExample {
    /**
     * Set once at the start of run and used by every later call, so all calls reach the same
     * extension object.
     */
    private ApplovinMAX max;

    @Test
    public void run() throws InterruptedException {
        // The activity is built and set up before the extension, and the banner is later looked up
        // among the children of this activity's content view.
        RunnerActivity runner = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        max = new ApplovinMAX();
        // MaxAd's static fields are set before the first ad is made and set again before the
        // rewarded ad.
        MaxAd.nextNetworkName = "Google AdMob";
        MaxAd.nextRevenue = 0.0012345;

        max.ApplovinMax_SdkInitialization();
        step("SDK initialisation");
        // Create runs twice on the same unit, with 1.0 and then 0.0, and no Remove between them;
        // the step label reads these as bottom and then top.
        max.ApplovinMax_Banner_Create("banner-unit", 1.0);
        max.ApplovinMax_Banner_Create("banner-unit", 0.0);
        step("banner at the bottom, then at the top");
        ViewGroup content = runner.findViewById(android.R.id.content);
        // Clicks the content view's first child, taken here to be the banner view that Create
        // placed.
        content.getChildAt(0).performClick();
        step("banner clicked");
        // Hide takes 1.0 to hide and 0.0 to show, as the step labels and the isVisible print after
        // each call show.
        max.ApplovinMax_Banner_Hide(1.0);
        step("banner hidden");
        System.out.println("   visible=" + max.ApplovinMax_Banner_isVisible());
        max.ApplovinMax_Banner_Hide(0.0);
        step("banner shown");
        System.out.println("   visible=" + max.ApplovinMax_Banner_isVisible());
        max.ApplovinMax_Banner_Remove();
        // A banner with an empty ad unit id, to print how the extension answers it; the Remove
        // after it leaves no banner for the interstitial part.
        max.ApplovinMax_Banner_Create("", 1.0);
        step("banner with an empty ad unit id");
        max.ApplovinMax_Banner_Remove();

        max.ApplovinMax_Interstitial_Init("interstitial-unit");
        // ShowAd runs before LoadAd, to print what the game gets when nothing is ready.
        max.ApplovinMax_Interstitial_ShowAd();
        step("interstitial shown before it is ready");
        max.ApplovinMax_Interstitial_LoadAd();
        step("interstitial loaded");
        System.out.println("   ready=" + max.ApplovinMax_Interstitial_isReady());
        // clickOnShow is true only around this one ShowAd and is set back to false right after, so
        // later shows are not clicked.
        MaxAd.clickOnShow = true;
        max.ApplovinMax_Interstitial_ShowAd();
        step("interstitial shown and clicked");
        MaxAd.clickOnShow = false;

        MaxAd.nextNetworkName = "Unity Ads";
        MaxAd.nextRevenue = 0.05;
        max.ApplovinMax_Rewarded_Init("rewarded-unit");
        max.ApplovinMax_Rewarded_LoadAd();
        step("rewarded loaded");
        max.ApplovinMax_Rewarded_ShowAd();
        step("rewarded shown");
        // Readiness is printed after the show, when the label says the ad was hidden and
        // destroyed; LoadAd then runs again on the same unit.
        System.out.println("   ready after it was hidden and destroyed=" + max.ApplovinMax_Rewarded_isReady());
        max.ApplovinMax_Rewarded_LoadAd();
        step("rewarded loaded again");

        max.ApplovinMax_OpenApp_Init("app-open-unit");
        step("app-open created");
        max.ApplovinMax_OpenApp_LoadAd();
        step("app-open loaded");
        System.out.println("   ready=" + max.ApplovinMax_OpenApp_isReady());
        max.ApplovinMax_OpenApp_ShowAd();
        step("app-open shown");

        max.ApplovinMax_Native_Init("native-unit");
        max.ApplovinMax_Native_Create(10, 20);
        step("native created");
        System.out.println("   ready=" + max.ApplovinMax_Native_isReady() + " visible=" + max.ApplovinMax_Native_isVisible());
        max.ApplovinMax_NativeAd_SetPosition(0, 300);
        max.ApplovinMax_Native_Hide(1.0);
        step("native moved and hidden");
        System.out.println("   visible=" + max.ApplovinMax_Native_isVisible());
        max.ApplovinMax_Native_Remove();
        step("native removed");
        System.out.println("   ready=" + max.ApplovinMax_Native_isReady());

        // Consent goes in as a game number; the prints show what AppLovinPrivacySettings holds
        // after 1.0 and after 2.0.
        max.ApplovinMax_SetUserConsent(1.0);
        System.out.println("== consent 1.0 -> " + AppLovinPrivacySettings.hasUserConsent(runner));
        max.ApplovinMax_SetUserConsent(2.0);
        System.out.println("== consent 2.0 -> " + AppLovinPrivacySettings.hasUserConsent(runner));

        // The event count before the probe lets the loop below see when the probe's answer has
        // arrived.
        int before = RunnerJNILib.events.size();
        max.ApplovinMax_CheckConnectionAndAdBlock();
        // Polls at most 200 times, 50 ms apart, so about 10 s, and stops as soon as one more event
        // exists; the answer may not be there when the call returns, so step alone could miss it.
        for (int i = 0; i < 200 && RunnerJNILib.events.size() == before; i++) {
            Thread.sleep(50);
        }
        step("connection and ad-block probe");

        System.out.println("== Firebase events");
        // Prints each Firebase event recorded on the instance for the runner context as its first
        // and second parts.
        FirebaseAnalytics.getInstance(runner).events.forEach(event -> System.out.println(event.first + " " + event.second));
    }

    /**
     * Index of the first event in RunnerJNILib.events that no step has printed yet; it only grows.
     */
    private int printed;

    /** Runs what the extension posted to the runner's view handler, then prints the new events. */
    private void step(String what) {
        // Idling the main looper first runs the posted work, so the events that work adds are
        // printed in this same step.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + what);
        for (; printed < RunnerJNILib.events.size(); printed++) {
            System.out.println("   " + RunnerJNILib.events.get(printed));
        }
    }
}
