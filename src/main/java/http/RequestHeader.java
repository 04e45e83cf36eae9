/*
 * Header values for one request; HttpClient always sends version and skips the other fields when
 * null.
 */
package http;

/**
 * Headers of a batch report; fields left null are not sent.
 */
public final class RequestHeader {
    /**
     * Fixed at construction and always sent, as its decimal string.
     */
    public final int version;
    public String appId;
    public String platform;
    public String sdkVersion;

    public RequestHeader(int version) {
        this.version = version;
    }
}
