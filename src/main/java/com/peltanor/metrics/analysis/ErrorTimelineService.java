package com.peltanor.metrics.analysis;

import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperfcenter.util.Error;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Service for building and analyzing error timelines from test results.
 */
public class ErrorTimelineService {

    public static final long DEFAULT_BUCKET_SIZE_MS = 60_000; // 1 minute

    /**
     * Time bucket containing error data for a specific time window.
     */
    public static class TimeBucket {
        public long timeOffsetMs;
        public int activeUsers;
        public int errorCount;
        public double errorRatePerMin;
    }

    /**
     * Correlation analysis between errors and user load.
     */
    public static class CorrelationAnalysis {
        public long errorsStartedAtMs;
        public int usersAtErrorStart;
        public String pattern; // errors_correlate_with_load, errors_stable, no_errors, etc.
        public String description;
    }

    /**
     * Complete error timeline analysis result.
     */
    public static class ErrorTimelineResult {
        public String testName;
        public long bucketSizeMs;
        public long testDurationMs;
        public List<TimeBucket> timeline;
        public CorrelationAnalysis correlation;
        public long latestErrorTimestamp;
    }

    /**
     * Build an error timeline analysis for a test result.
     * 
     * @param facade   The loadtest analysis facade
     * @param testResult The loadtest result
     * @param bucketSizeMs Size of each time bucket in milliseconds
     * @param since    Optional: only include errors after this timestamp (ignored if <= 0)
     * @return Complete error timeline analysis
     */
    public ErrorTimelineResult analyze(LoadtestAnalysisFacade facade, LoadtestResult testResult, 
            long bucketSizeMs, long since) {
        ErrorTimelineResult result = new ErrorTimelineResult();
        result.testName = testResult.getName();
        result.bucketSizeMs = bucketSizeMs;
        result.testDurationMs = testResult.getDuration();
        
        // Get errors from the test result
        List<Error> liveErrors = testResult.getErrors();
        final List<Error> allErrors;
        if (liveErrors == null) {
            allErrors = new ArrayList<>();
        } else {
            // The snapshot is taken while holding the list's own monitor so that iteration below
            // does not race with writers appending errors during a running test.
            synchronized (liveErrors) {
                allErrors = new ArrayList<>(liveErrors);
            }
        }
        
        // Build timeline buckets
        Map<Long, TimeBucket> buckets = new TreeMap<>();
        long testStartTime = testResult.getStartTime();
        // Stays 0 when no error passes the filters, so callers see 0 rather than a real timestamp
        // in that case.
        long latestErrorTime = 0;
        
        for (Error err : allErrors) {
            // Skip warnings
            if (err.isWarningOnly()) continue;
            
            long errorTime = err.getTime();
            
            // Only include errors after 'since' timestamp if specified
            if (since > 0 && errorTime <= since) continue;
            
            // Calculate time offset from test start
            long timeOffset = errorTime - testStartTime;
            
            // Get bucket key (aligned to bucket size)
            long bucketKey = (timeOffset / bucketSizeMs) * bucketSizeMs;
            
            TimeBucket bucket = buckets.get(bucketKey);
            if (bucket == null) {
                bucket = new TimeBucket();
                bucket.timeOffsetMs = bucketKey;
                buckets.put(bucketKey, bucket);
            }
            bucket.errorCount++;
            
            // Track latest error timestamp
            if (errorTime > latestErrorTime) {
                latestErrorTime = errorTime;
            }
        }
        
        // Add user count to each bucket
        for (TimeBucket bucket : buckets.values()) {
            // Get users at middle of bucket
            long bucketMidTime = bucket.timeOffsetMs + (bucketSizeMs / 2);
            bucket.activeUsers = facade.getUsersAtTime(bucketMidTime);
        }
        
        // Calculate error rates
        double bucketMinutes = bucketSizeMs / 60000.0;
        for (TimeBucket bucket : buckets.values()) {
            bucket.errorRatePerMin = Math.round((bucket.errorCount / bucketMinutes) * 100.0) / 100.0;
        }
        
        result.timeline = new ArrayList<>(buckets.values());
        // Only buckets with at least one error exist, so empty minutes are not seen by the
        // correlation; neighbouring entries may be far apart in time.
        result.correlation = analyzeCorrelation(result.timeline);
        result.latestErrorTimestamp = latestErrorTime;
        
        return result;
    }

    /**
     * Analyze correlation between errors and user count.
     */
    private CorrelationAnalysis analyzeCorrelation(List<TimeBucket> buckets) {
        CorrelationAnalysis result = new CorrelationAnalysis();
        
        if (buckets.isEmpty()) {
            result.pattern = "no_data";
            result.description = "No timeline data available for correlation analysis";
            // Negative start offset marks that no error start exists.
            result.errorsStartedAtMs = -1;
            return result;
        }
        
        // Find the first bucket with errors
        TimeBucket firstErrorBucket = null;
        for (TimeBucket bucket : buckets) {
            if (bucket.errorCount > 0) {
                firstErrorBucket = bucket;
                break;
            }
        }
        
        if (firstErrorBucket == null) {
            result.pattern = "no_errors";
            result.description = "No errors detected during the test";
            result.errorsStartedAtMs = -1;
            return result;
        }
        
        result.errorsStartedAtMs = firstErrorBucket.timeOffsetMs;
        result.usersAtErrorStart = firstErrorBucket.activeUsers;
        
        // Look for correlation pattern:
        // If errors increase as users increase, pattern = errors_correlate_with_load
        int increasingWithUsers = 0;
        int decreasingWithUsers = 0;
        int stable = 0;
        
        TimeBucket prev = null;
        // Only consecutive error buckets are compared; a pair counts when both moved in the same
        // direction, opposite directions, or otherwise (including equal users or equal counts) as
        // stable.
        for (TimeBucket bucket : buckets) {
            if (bucket.errorCount == 0) continue;
            
            if (prev != null && prev.errorCount > 0) {
                boolean usersIncreased = bucket.activeUsers > prev.activeUsers;
                boolean errorsIncreased = bucket.errorCount > prev.errorCount;
                boolean usersDecreased = bucket.activeUsers < prev.activeUsers;
                boolean errorsDecreased = bucket.errorCount < prev.errorCount;
                
                if ((usersIncreased && errorsIncreased) || (usersDecreased && errorsDecreased)) {
                    increasingWithUsers++;
                } else if ((usersIncreased && errorsDecreased) || (usersDecreased && errorsIncreased)) {
                    decreasingWithUsers++;
                } else {
                    stable++;
                }
            }
            prev = bucket;
        }
        
        // Determine pattern
        int total = increasingWithUsers + decreasingWithUsers + stable;
        // With a single error bucket there are no pairs to compare.
        if (total == 0) {
            result.pattern = "single_bucket";
            result.description = String.format("Errors concentrated in a single time period at %d users", 
                result.usersAtErrorStart);
        } else if (increasingWithUsers > total * 0.6) {
            result.pattern = "errors_correlate_with_load";
            result.description = String.format("Errors increase with user count. Started at %d users - likely capacity related.",
                result.usersAtErrorStart);
        } else if (decreasingWithUsers > total * 0.6) {
            result.pattern = "errors_inverse_to_load";
            result.description = "Errors decrease as users increase - may indicate initialization issues or early test problems.";
        } else if (stable > total * 0.6) {
            result.pattern = "errors_stable";
            result.description = "Error rate relatively stable regardless of user count - may be configuration or environment issue.";
        } else {
            result.pattern = "no_clear_pattern";
            result.description = String.format("No clear correlation between errors and user count. Errors started at %d users.",
                result.usersAtErrorStart);
        }
        
        return result;
    }
}
