/*
 * Maps each tracked event kind to its event name and a tracker instance. The tracker is made once
 * when the enum is loaded and is shared by every event of that type, on every thread that tracks
 * it. Custom and timer events each get their own CustomEventTracker instance, and the SDK record
 * and user-set types use PassThroughEventTracker. Callers reach the tracker through
 * getEventTracker from EventTrackerSource.
 */
package event.track;

/**
 * The types of tracked events. Each type names its event and hands out the tracker that builds
 * its payload.
 */
public enum EventType implements EventTrackerSource {
    /**
     * The arguments are the event name and the tracker; constant name and event name can differ,
     * as with QUIT and "_appEnd".
     */
    TRACK_EVENT_TYPE_APPLICATION_INSTALL("_appInstall", new AppInstallEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_START("_appStart", new AppStartEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_QUIT("_appEnd", new AppEndEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_CRASH("_appCrash", new AppCrashEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_ATTR("_appAttr", new AppAttrEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_IMPRESSION("_appImp", new AppImpressionEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_CLICK("_appClick", new AppClickEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_LOGIN("_appLogin", new AppLoginEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_ORDER("_appOrder", new AppOrderEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_PURCHASE("_appPur", new AppPurchaseEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_REGISTER("_appReg", new AppRegisterEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_RE_ENGAGEMENT("_appReEngagement", new AppReEngagementEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_VIEW_SCREEN("_appViewScreen", new AppViewScreenEventTracker()),
    TRACK_EVENT_TYPE_APPLICATION_ELEMENT_CLICK("_applicationClick", new ApplicationClickEventTracker()),
    TRACK_EVENT_TYPE_ABTEST_SHUNT("_abtesting_shunt", new AbtestShuntEventTracker()),
    TRACK_EVENT_TYPE_CUSTOM_EVENT("_customEvent", new CustomEventTracker()),
    TRACK_EVENT_TYPE_TIMER_EVENT("_timerEvent", new CustomEventTracker()),
    TRACK_EVENT_TYPE_DELETE("_delete", new DeleteEventTracker()),
    TRACK_EVENT_TYPE_SDK_RECORD("_sdkRecord", new PassThroughEventTracker()),
    TRACK_EVENT_TYPE_USER_SET("_userSet", new PassThroughEventTracker());

    /**
     * Public and final, so callers read it directly.
     */
    public final String typeName;
    private final EventTracker eventTracker;

    EventType(String typeName, EventTracker eventTracker) {
        this.typeName = typeName;
        this.eventTracker = eventTracker;
    }

    @Override
    public EventTracker getEventTracker() {
        return eventTracker;
    }
}
