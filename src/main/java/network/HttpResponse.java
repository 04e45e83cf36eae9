/*
 * An immutable pair of a message and an OkHttp response body, which a ResponseCallback receives
 * once a request ends.
 */
package network;

import okhttp3.ResponseBody;

/**
 * A server's answer, or what went wrong with no body where the request did not get one.
 */
public final class HttpResponse {
    public final String message;
    public final ResponseBody body;

    public HttpResponse(String message, ResponseBody body) {
        this.message = message;
        this.body = body;
    }
}
