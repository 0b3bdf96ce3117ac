package com.peltanor.metrics.analysis;

import com.webperfcenter.trainer.model.PlaybackError;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts detailed error information from PlaybackError objects,
 * including the original request, the actual response received during
 * playback, and the expected response recorded during training.
 *
 * PlaybackError.getRequest() and getResponse() return HttpRequest and
 * HttpResponse objects rather than HttpTransaction.
 */
public class ErrorComparisonService {

    /**
     * Cap on characters kept for each request or response body in a result.
     */
    private static final int MAX_CONTENT_CHARS = 5000;

    /**
     * Compares a single error with the expected (training) response.
     * Uses snapshot-based access to allow safe iteration while playback
     * is still running.
     */
    public ErrorComparisonResult analyze(LoadtestResult testResult, int errorIndex) {
        List<com.webperfcenter.util.Error> liveErrors = testResult.getErrors();
        if (liveErrors == null) {
            return null;
        }

        List<com.webperfcenter.util.Error> allErrors;
        // The copy is made while holding the live list's monitor so the loop below works on a
        // fixed snapshot; later indices refer to this snapshot.
        synchronized (liveErrors) {
            allErrors = new ArrayList<com.webperfcenter.util.Error>(liveErrors);
        }

        return analyzeFromSnapshot(allErrors, errorIndex, testResult);
    }

    /**
     * Compares a range of errors.
     * Uses snapshot-based access to allow safe iteration while playback
     * is still running.
     */
    public List<ErrorComparisonResult> analyzeRange(LoadtestResult testResult,
                                                     int startIndex, int count) {
        List<ErrorComparisonResult> results = new ArrayList<ErrorComparisonResult>();
        List<com.webperfcenter.util.Error> liveErrors = testResult.getErrors();
        if (liveErrors == null) {
            return results;
        }

        List<com.webperfcenter.util.Error> allErrors;
        synchronized (liveErrors) {
            allErrors = new ArrayList<com.webperfcenter.util.Error>(liveErrors);
        }

        // Clamped to the snapshot size, summed as long so that a count meaning "all the rest"
        // cannot overflow. A negative startIndex only yields skipped null results.
        int end = (int) Math.min((long) startIndex + count, allErrors.size());

        for (int i = startIndex; i < end; i++) {
            ErrorComparisonResult r = analyzeFromSnapshot(allErrors, i, testResult);
            if (r != null) {
                results.add(r);
            }
        }
        return results;
    }

    private ErrorComparisonResult analyzeFromSnapshot(
            List<com.webperfcenter.util.Error> allErrors, int errorIndex,
            LoadtestResult testResult) {
        if (errorIndex < 0 || errorIndex >= allErrors.size()) {
            return null;
        }

        com.webperfcenter.util.Error err = allErrors.get(errorIndex);
        ErrorComparisonResult result = new ErrorComparisonResult();
        result.errorIndex = errorIndex;
        result.message = err.getDescription();
        result.timestamp = err.getTime();
        result.isWarning = err.isWarningOnly();

        if (err instanceof PlaybackError) {
            PlaybackError pe = (PlaybackError) err;
            populateFromPlaybackError(result, pe, testResult);
        }

        return result;
    }

    private void populateFromPlaybackError(ErrorComparisonResult result,
                                            PlaybackError pe,
                                            LoadtestResult testResult) {
        result.hasDetailedInfo = pe.hasDetailedPageInformation();

        // Get the actual request sent during playback
        // PlaybackError.getRequest() returns HttpRequest directly
        HttpRequest req = pe.getRequest();
        if (req != null) {
            if (req.getRequestLine() != null) {
                result.requestMethod = req.getRequestLine().getMethodString();
                result.requestUrl = req.getRequestLine().getUrlString();
            }
            try {
                // Reading one more character than the cap is enough to tell whether the body was
                // longer and needs the truncated marker.
                String body = req.getTextContent(MAX_CONTENT_CHARS + 1);
                if (body != null && body.length() > MAX_CONTENT_CHARS) {
                    body = body.substring(0, MAX_CONTENT_CHARS) + "... [truncated]";
                }
                result.requestBody = body;
            } catch (Exception e) {
                // Could not extract body
            }
        }

        // Get the actual response received during playback
        // PlaybackError.getResponse() returns HttpResponse directly
        HttpResponse resp = pe.getResponse();
        if (resp != null) {
            if (resp.getStatusLine() != null) {
                result.actualStatusCode = resp.getStatusLine().getStatusCode();
                result.actualStatusReason = resp.getStatusLine().getReasonPhrase();
            }
            try {
                String body = resp.getTextContent(MAX_CONTENT_CHARS + 1);
                if (body != null && body.length() > MAX_CONTENT_CHARS) {
                    body = body.substring(0, MAX_CONTENT_CHARS) + "... [truncated]";
                }
                result.actualResponseBody = body;
            } catch (Exception e) {
                // Could not extract body
            }
        }

        // Get the expected response from the original training data
        HttpTransaction originalTxn = testResult.findTransaction(pe.getMetricSetId());
        if (originalTxn != null) {
            HttpResponse origResp = originalTxn.getResponse();
            if (origResp != null) {
                if (origResp.getStatusLine() != null) {
                    result.expectedStatusCode = origResp.getStatusLine().getStatusCode();
                    result.expectedStatusReason = origResp.getStatusLine().getReasonPhrase();
                }
                try {
                    String body = origResp.getTextContent(MAX_CONTENT_CHARS + 1);
                    if (body != null && body.length() > MAX_CONTENT_CHARS) {
                        body = body.substring(0, MAX_CONTENT_CHARS) + "... [truncated]";
                    }
                    result.expectedResponseBody = body;
                } catch (Exception e) {
                    // Could not extract body
                }
            }
        }
    }

    // =========================================================================
    // Result classes
    // =========================================================================

    public static class ErrorComparisonResult {
        public int errorIndex;
        public String message;
        public long timestamp;
        public boolean isWarning;

        // Request details (what was sent during playback)
        public String requestMethod;
        public String requestUrl;
        public String requestBody;

        // Actual response (what happened during playback)
        public int actualStatusCode;
        public String actualStatusReason;
        public String actualResponseBody;

        // Expected response (what was recorded during training)
        public int expectedStatusCode;
        public String expectedStatusReason;
        public String expectedResponseBody;

        public boolean hasDetailedInfo;
    }
}
