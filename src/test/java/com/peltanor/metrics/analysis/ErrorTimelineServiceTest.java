/*
 * Checks that errors are grouped into 20 s buckets over an 80 s standard fixture. Each bucket
 * carries the users active at its middle and an error rate per minute. Only buckets holding errors
 * appear in the timeline. The load pattern is named by comparing the counts in consecutive buckets
 * with their users. Warnings never count.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.ErrorTimelineService.CorrelationAnalysis;
import com.peltanor.metrics.analysis.ErrorTimelineService.ErrorTimelineResult;
import com.peltanor.metrics.analysis.ErrorTimelineService.TimeBucket;
import org.junit.jupiter.api.Test;

import static com.peltanor.metrics.LoadTestFixture.START;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests ErrorTimelineService: errors counted in time buckets with the users active then, the
 * load pattern drawn from consecutive buckets, and the since filter; warnings are left out.
 */
class ErrorTimelineServiceTest {

    /**
     * 20 s is a third of a minute, so one error in a bucket is 3.0 errors per minute.
     */
    private static final long BUCKET = 20_000;

    @Test
    void bucketsErrorsWithTheUsersActiveThen() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        fixture.plainError("Timeout", 12_000, false);
        fixture.plainError("Timeout", 45_000, false);
        fixture.plainError("Timeout", 47_000, false);
        fixture.plainError("Slow page", 65_000, true);

        // A since of 0 keeps every error.
        ErrorTimelineResult result = new ErrorTimelineService().analyze(fixture.facade(), fixture.result, BUCKET, 0);

        assertEquals("Checkout test", result.testName);
        assertEquals(BUCKET, result.bucketSizeMs);
        assertEquals(80_000, result.testDurationMs);
        // The 20–40 s bucket has no errors, and the 65 s warning does not count, so only two
        // buckets appear.
        assertEquals(2, result.timeline.size());
        // Users are read at each bucket's middle: 10 s and 50 s.
        assertBucket(result.timeline.get(0), 0, 10, 1, 3.0);
        assertBucket(result.timeline.get(1), 40_000, 20, 2, 6.0);
        // The latest timestamp skips the later warning at 65 s.
        assertEquals(START + 47_000, result.latestErrorTimestamp);
        CorrelationAnalysis correlation = result.correlation;
        // The count rises from 1 at 10 users to 2 at 20 users, so errors rise with the load.
        assertEquals("errors_correlate_with_load", correlation.pattern);
        assertEquals(0, correlation.errorsStartedAtMs);
        assertEquals(10, correlation.usersAtErrorStart);
    }

    @Test
    void namesTheLoadPatternOfConsecutiveBuckets() {
        // With no errors there is no start offset, and -1 stands in its place.
        CorrelationAnalysis none = correlation();
        assertEquals("no_data", none.pattern);
        assertEquals(-1, none.errorsStartedAtMs);
        // Both errors fall in the 0–20 s bucket, so there is nothing to compare.
        assertEquals("single_bucket", correlation(12_000, 15_000).pattern);
        // The first bucket has two errors at 10 users and the 40 s bucket has one at 20 users, so
        // errors fall as users rise.
        assertEquals("errors_inverse_to_load", correlation(5_000, 12_000, 45_000).pattern);
        // Each of the two buckets holds one error, so the count does not change.
        assertEquals("errors_stable", correlation(5_000, 25_000).pattern);
        // One rise with the users, one change at equal users.
        assertEquals("no_clear_pattern", correlation(5_000, 45_000, 47_000, 65_000).pattern);
    }

    @Test
    void keepsOnlyErrorsAfterSince() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        fixture.plainError("Timeout", 12_000, false);
        fixture.plainError("Timeout", 45_000, false);
        fixture.plainError("Timeout", 47_000, false);

        // since is an absolute timestamp, and the error exactly at 45 s is dropped, so only errors
        // strictly after it are kept.
        ErrorTimelineResult result = new ErrorTimelineService()
                .analyze(fixture.facade(), fixture.result, BUCKET, START + 45_000);

        assertEquals(1, result.timeline.size());
        // Only the 47 s error remains: one error in 20 s, which is 3.0 per minute.
        assertBucket(result.timeline.get(0), 40_000, 20, 1, 3.0);
        assertEquals("single_bucket", result.correlation.pattern);
        assertEquals(START + 47_000, result.latestErrorTimestamp);
    }

    /**
     * Adds plain errors at the given offsets and returns only the correlation.
     */
    private static CorrelationAnalysis correlation(long... errorOffsetsMs) {
        LoadTestFixture fixture = LoadTestFixture.standard();
        for (long offset : errorOffsetsMs) {
            fixture.plainError("Timeout", offset, false);
        }
        return new ErrorTimelineService().analyze(fixture.facade(), fixture.result, BUCKET, 0).correlation;
    }

    private static void assertBucket(TimeBucket bucket, long offsetMs, int users, int errors, double perMinute) {
        assertEquals(offsetMs, bucket.timeOffsetMs);
        assertEquals(users, bucket.activeUsers);
        assertEquals(errors, bucket.errorCount);
        assertEquals(perMinute, bucket.errorRatePerMin, 1e-9);
    }
}
