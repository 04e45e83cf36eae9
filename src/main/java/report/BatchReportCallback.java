/*
 * Binds one batch send to the rows it carried. When the server answers, the callback hands that
 * same list back to the reporter, together with the failure's message if the send failed.
 */
package report;

import java.util.ArrayList;

import event.store.EventInfo;
import network.HttpResponse;
import network.ResponseCallback;

/**
 * The batch report's callback: a success removes the sent rows, a failure marks them for a resend.
 */
public final class BatchReportCallback implements ResponseCallback {
    private final EventReporter reporter;
    /**
     * The batch exactly as sent, so removal or resend marking touches only these rows.
     */
    private final ArrayList<EventInfo> dataset;

    public BatchReportCallback(EventReporter reporter, ArrayList<EventInfo> dataset) {
        this.reporter = reporter;
        this.dataset = dataset;
    }

    @Override
    public void onSuccess(HttpResponse response) {
        EventReporter.removeEvents(reporter, dataset);
    }

    @Override
    public void onFailure(HttpResponse response) {
        EventReporter.reportFailed(reporter, dataset, response.message);
    }
}
