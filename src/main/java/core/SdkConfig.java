/*
 * Plain mutable settings object. SdkContext.init keeps this object itself, but copies appKey into
 * appId and secretKey into SecurityUtils.signingKey at that moment, so later changes to those two
 * fields are not seen there. Before init, SdkContext holds an empty instance whose null reportUrl
 * keeps canReport false.
 */
package core;

/**
 * The library's settings, handed to {@link SdkContext#init} by the app.
 */
public final class SdkConfig {
    /** Sent as every event's _appkey and as the request header's appId. */
    public String appKey;
    /** Key that signs each event's _si; without one, events go out unsigned. */
    public String secretKey;
    /** Where events are posted. */
    public String reportUrl;
    /** Where attribution is asked for after the first install report. */
    public String attributionUrl;
    /** When set, replaces the install channel that the app reports. */
    public String channel;
    /** Request timeout; zero or less means 60 seconds. */
    public int timeoutSeconds;
    /** Stored events that start a flush; zero or less means 30. */
    public int reportEventNum;
    public boolean firstTime;
    public boolean gdprArea;
    /** Null when unset, and then left out of the payload. */
    public Boolean adPersonalizationEnabled;
    public Boolean adUserDataEnabled;
    public boolean coppaEnabled;
    public boolean kidsApp;

    public String getChannel() {
        return channel;
    }

    public boolean isCoppaEnabled() {
        return coppaEnabled;
    }

    public boolean isKidsApp() {
        return kidsApp;
    }
}
