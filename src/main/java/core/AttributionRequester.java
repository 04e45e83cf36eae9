/*
 * Sends one attribution request and stores a non-empty answer under "attribution_cache" in the
 * library's preferences. HttpClient.send blocks, so requestAttribution returns only after a
 * callback has run on the caller's thread.
 */
package core;

import android.text.TextUtils;

import java.io.IOException;

import analytics.event.payload.EventUtils;
import analytics.event.payload.SdkPreferenceUtil;
import network.HttpClient;
import network.HttpRequest;
import network.HttpResponse;
import network.ResponseCallback;

/**
 * Asks the attribution URL of the settings for this app's attribution and caches the answer under
 * "attribution_cache".
 */
public final class AttributionRequester {
    private static final String TAG = "AttributionRequester";

    public static void requestAttribution() {
        SdkContext sdkContext = SdkContext.Holder.INSTANCE;
        int timeout = sdkContext.sdkConfig.timeoutSeconds;
        HttpRequest request = new HttpRequest();
        request.url = sdkContext.sdkConfig.attributionUrl;
        request.headers = EventUtils.buildRequestHeader();
        // Seconds become milliseconds: 15 gives 15000, and 0 or less gives 60000.
        request.setTimeout(timeout > 0 ? timeout * 1000 : 60000);
        HttpClient.send(request, new ResponseCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                try {
                    // The body has to be read here, because HttpClient closes the response once
                    // this callback returns.
                    String attribution = response.body == null ? null : response.body.string();
                    // A null or empty answer keeps any value cached earlier.
                    if (!TextUtils.isEmpty(attribution)) {
                        SdkPreferenceUtil.putString("attribution_cache", attribution);
                    }
                } catch (IOException e) {
                    sdkContext.getLogger().error(e);
                }
            }

            @Override
            public void onFailure(HttpResponse response) {
                // A failure is only logged with the status line or the exception text; the cache
                // stays as it was and no retry is made here.
                sdkContext.getLogger().debug(TAG, response.message);
            }
        });
    }
}
