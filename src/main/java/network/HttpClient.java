/*
 * Wraps one OkHttpClient and turns an HttpRequest into a blocking call. send builds the OkHttp
 * request through toOkHttpRequest, sets the call timeout, runs the call on the caller's thread and
 * answers through exactly one callback method. The response is closed once that callback returns,
 * so a callback has to read the body before returning.
 */
package network;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import http.RequestHeader;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The library's HTTP layer over OkHttp: one client, and a send that blocks its thread and answers
 * through the callback. A 2xx status is a success; any other status, a bad URL or an I/O error is
 * a failure.
 */
public final class HttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile HttpClient instance;
    /**
     * One client for all sends, so they share its connection pool and threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public static void send(HttpRequest request, ResponseCallback callback) {
        Response response;
        try {
            Call call = getInstance().client.newCall(toOkHttpRequest(request));
            // The call timeout spans the whole call, from connecting to reading the body; 0 means
            // no limit in OkHttp.
            call.timeout().timeout(request.timeoutMillis, TimeUnit.MILLISECONDS);
            response = call.execute();
        } catch (IOException | RuntimeException e) {
            callback.onFailure(new HttpResponse(e.toString(), null));
            return;
        }
        // Closing here frees the connection once the callback returns.
        try (Response answer = response) {
            // The message reads like "404 Not Found"; the body is OkHttp's ResponseBody, which can
            // be read once.
            HttpResponse httpResponse = new HttpResponse(answer.code() + " " + answer.message(), answer.body());
            // isSuccessful means a status from 200 to 299.
            if (answer.isSuccessful()) {
                callback.onSuccess(httpResponse);
            } else {
                callback.onFailure(httpResponse);
            }
        }
    }

    private static Request toOkHttpRequest(HttpRequest request) {
        Request.Builder builder = new Request.Builder().url(request.url);
        RequestHeader headers = request.headers;
        if (headers != null) {
            // The version header goes out even when every other field is null.
            builder.header("version", String.valueOf(headers.version));
            addHeader(builder, "appId", headers.appId);
            addHeader(builder, "platform", headers.platform);
            addHeader(builder, "sdkVersion", headers.sdkVersion);
        }
        if (request.body != null) {
            // With a body the request becomes a JSON POST; without one the builder keeps its
            // default GET.
            builder.post(RequestBody.create(request.body, JSON));
        }
        return builder.build();
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        // Null values are skipped, because OkHttp's header rejects a null value.
        if (value != null) {
            builder.header(name, value);
        }
    }
}
