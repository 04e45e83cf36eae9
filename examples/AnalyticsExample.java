/*
 * Runs the analytics library end to end against a CollectionServer on loopback: init with settings
 * that point at that server, preset properties for the install phase, six dispatched events, and
 * then a wait until the collector has posts and the store has no track events left. init has to
 * come first, because canReport and the preferences read the context and settings it sets. The
 * prints show each post's events with name, signature and send_event_duration, one whole event,
 * the attribution cache and the store's diagnostic records.
 */
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.event.payload.SdkPreferenceUtil;
import collector.CollectionServer;
import core.PresetPropertyStore;
import core.SdkConfig;
import core.SdkContext;
import event.store.EventDbManager;
import event.store.EventInfo;
import event.track.EventType;
import event.track.TrackEvent;
import model.ReportPhase;
import sdk.core.EventDispatcher;

/**
 * The analytics pipeline's start. It does the app's part under Robolectric: it starts the
 * library with a Context and settings that point at a collection server on loopback, tracks
 * events of several types and one custom event, lets them flush, and prints what the collector
 * received and what the store holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    @Test
    public void run() throws Exception {
        // try-with-resources closes the collector when run ends, also when a print throws.
        try (CollectionServer collector = new CollectionServer()) {
            SdkConfig config = new SdkConfig();
            config.appKey = "example-app";
            config.secretKey = "example-secret";
            config.reportUrl = collector.url("/report");
            config.attributionUrl = collector.url("/attribution");
            // Three stored events start a flush, so the six events here can go out in more than
            // one post.
            config.reportEventNum = 3;
            SdkContext.Holder.INSTANCE.init(RuntimeEnvironment.getApplication(), config);
            // Set before the install event is dispatched, so that event's custom_properties can
            // take "campaign".
            PresetPropertyStore.Holder.INSTANCE.setPresetProperties(
                    ReportPhase.AppInstall, new JSONObject().put("campaign", "launch"));

            EventDispatcher dispatcher = EventDispatcher.InstanceHolder.instance;
            dispatcher.dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL, "", null, null));
            dispatcher.dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_START, "", null, null));
            dispatcher.dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_VIEW_SCREEN, "",
                    new JSONObject().put("_page_name", "menu"), null));
            dispatcher.dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE, "",
                    new JSONObject().put("_pay_amount", 4.99).put("_currency_type", "USD"), null));
            dispatcher.dispatch(new TrackEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "level_complete",
                    new JSONObject().put("_pay_amount", 1).put("level", 3), new JSONObject().put("difficulty", "hard")));
            dispatcher.dispatch(new TrackEvent(0));

            EventDbManager store = EventDbManager.InstanceHolder.instance;
            // Each round waits for an empty task on the dispatcher's executor and then sleeps 100
            // ms; the loop ends once the collector has at least one post and the store counts no
            // track events, or after 100 rounds.
            for (int i = 0; i < 100 && (collector.reports.isEmpty() || store.countTrackEvents() > 0); i++) {
                dispatcher.executor.submit(() -> { }).get();
                Thread.sleep(100);
            }

            System.out.println("== The collector received " + collector.reports.size() + " posts");
            for (CollectionServer.Report report : collector.reports) {
                System.out.println("   post (appId header " + report.appId + ")");
                for (int i = 0; i < report.events.length(); i++) {
                    JSONObject event = report.events.getJSONObject(i);
                    System.out.println("     " + event.getString("_event_name")
                            + " _si=" + event.getJSONObject("properties").optString("_si")
                            + " send_event_duration=" + event.getJSONObject("custom_properties").opt("send_event_duration"));
                }
            }
            // Needs at least one received event; prints the last one with an indent of 2.
            System.out.println("   one event in full: " + collector.events().get(collector.events().size() - 1).toString(2));
            // Prints nothing after the colon while no attribution answer has been cached, as a
            // missing key reads as "".
            System.out.println("== Attribution cached: " + SdkPreferenceUtil.getString("attribution_cache"));
            System.out.println("== The store holds " + store.countTrackEvents() + " track events and these diagnostic records:");
            // Lists each diagnostic record's event name and its JSON data.
            for (EventInfo record : store.loadRecordLogsExcluding("")) {
                System.out.println("   " + record.trackEventName + " " + record.eventData);
            }
        }
    }
}
