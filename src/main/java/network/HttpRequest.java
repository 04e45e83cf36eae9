/*
 * Holds the parts of one outgoing request: url and headers are public fields, while the timeout in
 * milliseconds and the body go through their setters.
 */
package network;

import http.RequestHeader;

/**
 * A request: posted when it has a body, otherwise a GET.
 */
public final class HttpRequest {
    public String url;
    public RequestHeader headers;
    int timeoutMillis;
    String body;

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
