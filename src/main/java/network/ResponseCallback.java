/*
 * Receives the outcome of a request through either its success method or its failure method.
 */
package network;

public interface ResponseCallback {
    void onSuccess(HttpResponse response);

    void onFailure(HttpResponse response);
}
