package network;

import okhttp3.ResponseBody;

/**
 * A server's answer; code -1 and no body where the request did not get one.
 */
public final class HttpResponse {
    public final int code;
    public final String message;
    public final ResponseBody body;

    public HttpResponse(int code, String message, ResponseBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }
}
