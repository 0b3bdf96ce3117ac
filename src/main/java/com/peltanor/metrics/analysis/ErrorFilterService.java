/*
 * Copies the test's error list while holding a lock on that list, then drops warning-only entries.
 * What remains is either filtered by HTTP status code, with each kept error tagged with its offset
 * from test start and the active user count at that moment, or counted per status code. Status
 * code and URL come from the playback response and request only for PlaybackError instances; other
 * errors, or ones missing those parts, yield 0 and null.
 */
package com.peltanor.metrics.analysis;

import com.webperfcenter.trainer.model.PlaybackError;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.net.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Filters errors by HTTP status code and correlates them with
 * active user levels at the time they occurred.
 *
 * PlaybackError.getResponse() returns HttpResponse directly (not HttpTransaction),
 * and HttpResponse.getStatusLine().getStatusCode() gives the HTTP status code int.
 */
public class ErrorFilterService {

    public ErrorFilterResult analyze(LoadtestAnalysisFacade facade,
                                      LoadtestResult testResult,
                                      int statusCode, int limit) {
        ErrorFilterResult result = new ErrorFilterResult();
        result.testName = testResult.getName();
        result.filterStatusCode = statusCode;

        // Copy the live error list into a snapshot under synchronization.
        List<com.webperfcenter.util.Error> liveErrors = testResult.getErrors();
        List<com.webperfcenter.util.Error> allErrors;
        if (liveErrors == null) {
            allErrors = new ArrayList<com.webperfcenter.util.Error>();
        } else {
            // Locking on the list itself while copying lets the loop below run on a stable
            // snapshot while the live list may still be growing.
            synchronized (liveErrors) {
                allErrors = new ArrayList<com.webperfcenter.util.Error>(liveErrors);
            }
        }

        long testStartTime = testResult.getStartTime();

        List<FilteredError> filteredErrors = new ArrayList<FilteredError>();
        int totalMatching = 0;

        // i indexes the snapshot, so errorIndex matches the error's position in getErrors at the
        // time of the copy, and warnings count toward that position even though they are skipped.
        for (int i = 0; i < allErrors.size(); i++) {
            com.webperfcenter.util.Error err = allErrors.get(i);
            if (err.isWarningOnly()) {
                continue;
            }

            int errStatusCode = extractStatusCode(err);

            // If filtering by specific status code, skip non-matching
            if (statusCode > 0 && errStatusCode != statusCode) {
                continue;
            }

            // Counted before the limit check, so totalMatching covers every match while the list
            // holds at most limit entries; a limit of 0 or below gives an empty list with a full
            // count.
            totalMatching++;
            if (filteredErrors.size() < limit) {
                FilteredError fe = new FilteredError();
                fe.errorIndex = i;
                fe.message = err.getDescription();
                fe.httpStatusCode = errStatusCode;
                fe.timestamp = err.getTime();
                // For example, an error at start + 12000 gives an offset of 12000, in the same
                // units as getTime, and that offset is passed to getUsersAtTime.
                fe.timeOffsetMs = err.getTime() - testStartTime;
                fe.activeUsersAtTime = facade.getUsersAtTime(fe.timeOffsetMs);
                fe.url = extractUrl(err);
                filteredErrors.add(fe);
            }
        }

        result.totalMatching = totalMatching;
        result.errors = filteredErrors;
        return result;
    }

    /**
     * Returns a summary of error counts grouped by HTTP status code.
     */
    public List<StatusCodeCount> getStatusCodeSummary(LoadtestResult testResult) {
        List<com.webperfcenter.util.Error> liveErrors = testResult.getErrors();
        List<com.webperfcenter.util.Error> allErrors;
        if (liveErrors == null) {
            allErrors = new ArrayList<com.webperfcenter.util.Error>();
        } else {
            synchronized (liveErrors) {
                allErrors = new ArrayList<com.webperfcenter.util.Error>(liveErrors);
            }
        }
        // TreeMap keeps the codes in ascending order, so errors without a status code (0) come
        // first.
        Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();

        for (com.webperfcenter.util.Error err : allErrors) {
            if (err.isWarningOnly()) {
                continue;
            }
            int code = extractStatusCode(err);
            Integer existing = counts.get(code);
            counts.put(code, (existing != null ? existing.intValue() : 0) + 1);
        }

        List<StatusCodeCount> result = new ArrayList<StatusCodeCount>();
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            StatusCodeCount scc = new StatusCodeCount();
            scc.statusCode = entry.getKey().intValue();
            scc.count = entry.getValue().intValue();
            result.add(scc);
        }
        return result;
    }

    /**
     * Extracts the HTTP status code from a PlaybackError.
     * Uses getResponse() which returns HttpResponse directly,
     * then getStatusLine().getStatusCode().
     */
    private int extractStatusCode(com.webperfcenter.util.Error err) {
        // Any runtime failure while reading the response maps to 0, so one bad error does not stop
        // the loop that calls this.
        try {
            if (!(err instanceof PlaybackError)) {
                return 0;
            }
            PlaybackError pe = (PlaybackError) err;
            HttpResponse resp = pe.getResponse();
            if (resp == null || resp.getStatusLine() == null) {
                return 0;
            }
            return resp.getStatusLine().getStatusCode();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Extracts the URL from a PlaybackError.
     * Uses getRequest() which returns HttpRequest directly.
     */
    private String extractUrl(com.webperfcenter.util.Error err) {
        // Same pattern as extractStatusCode: a non-playback error, a missing part or a runtime
        // failure gives null.
        try {
            if (!(err instanceof PlaybackError)) {
                return null;
            }
            PlaybackError pe = (PlaybackError) err;
            if (pe.getRequest() == null) {
                return null;
            }
            if (pe.getRequest().getRequestLine() == null) {
                return null;
            }
            return pe.getRequest().getRequestLine().getUrlString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // =========================================================================
    // Result classes
    // =========================================================================

    public static class ErrorFilterResult {
        public String testName;
        public int filterStatusCode;
        /**
         * May be larger than the size of errors when the limit cut the list short.
         */
        public int totalMatching;
        public List<FilteredError> errors;
    }

    public static class FilteredError {
        public int errorIndex;
        public String message;
        public int httpStatusCode;
        public long timestamp;
        public long timeOffsetMs;
        public int activeUsersAtTime;
        public String url;
    }

    public static class StatusCodeCount {
        public int statusCode;
        public int count;
    }
}
