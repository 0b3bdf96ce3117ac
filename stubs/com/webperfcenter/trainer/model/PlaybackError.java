/* Stand-in for the outside load-test data model: an error met while playing back a recorded transaction. */
package com.webperfcenter.trainer.model;

import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.net.http.HttpTransaction;

/**
 * An error met while playing back a recorded transaction. It may keep the request sent and
 * the response received, and the parameter substitutions made in the request.
 */
public class PlaybackError extends com.webperfcenter.util.Error {

    private final int metricSetId;
    private final String url;
    private HttpRequest request;
    private HttpResponse response;
    private ParameterSubstitutionList substitutions = new ParameterSubstitutionList();

    /**
     * @param description     short text
     * @param longDescription longer text, may be null or empty
     * @param time            when it occurred, epoch ms
     * @param warningOnly     true for a warning rather than a failure
     * @param metricSetId     metric set id of the recorded transaction played back
     * @param url             URL of the failed request, or null to take the recorded one
     */
    public PlaybackError(String description, String longDescription, long time, boolean warningOnly,
                         int metricSetId, String url) {
        super(description, longDescription, time, warningOnly);
        this.metricSetId = metricSetId;
        this.url = url;
    }

    /** Metric set id of the recorded transaction; the key for LoadtestResult.findTransaction. */
    public int getMetricSetId() {
        return metricSetId;
    }

    /**
     * The URL of the failed request: this error's own URL when it has one, else the URL of the
     * recorded transaction that the result finds under this error's metric set id, else null.
     */
    public String getURL(LoadtestResult result) {
        if (url != null && !url.isEmpty()) {
            return url;
        }
        if (result == null) {
            return null;
        }
        HttpTransaction transaction = result.findTransaction(metricSetId);
        if (transaction == null || transaction.getRequest() == null
                || transaction.getRequest().getRequestLine() == null) {
            return null;
        }
        return transaction.getRequest().getRequestLine().getUrlString();
    }

    /** Keeps the request sent during playback (null to drop it). */
    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    /** Keeps the response received during playback (null to drop it). */
    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    /** The request sent during playback, or null when not kept. */
    public HttpRequest getRequest() {
        return request;
    }

    /** The response received during playback, or null when not kept. */
    public HttpResponse getResponse() {
        return response;
    }

    /** Sets the parameter substitutions made in the request; null means none. */
    public void setSubstitutions(ParameterSubstitutionList substitutions) {
        this.substitutions = substitutions != null ? substitutions : new ParameterSubstitutionList();
    }

    /** The parameter substitutions made in the request; never null, empty when none. */
    public ParameterSubstitutionList getSubstitutions() {
        return substitutions;
    }

    /** True when both the request and the response of the failed playback were kept. */
    public boolean hasDetailedPageInformation() {
        return request != null && response != null;
    }
}
