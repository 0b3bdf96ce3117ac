/*
 * Checks ScalingAnalysisService. It takes the test summary by user level, reports each level's
 * figures, and compares the fastest and slowest levels into a trend with a degradation factor and
 * a named scaling pattern. Levels come from the summary when the list is null or empty, and from
 * the caller, in the order given, otherwise. A single level gives no trend, and a level above the
 * summary's range gives no result.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.ScalingAnalysisService.ScalingAnalysisResult;
import com.peltanor.metrics.analysis.ScalingAnalysisService.TrendAnalysis;
import com.peltanor.metrics.analysis.ScalingAnalysisService.UserLevelMetrics;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests ScalingAnalysisService: the test summary merged by user level, the trend from the
 * fastest to the slowest level and its scaling pattern, and explicit user levels.
 */
class ScalingAnalysisServiceTest {

    @Test
    void comparesTheSummaryAtTenAndTwentyUsers() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // Null levels means every level found in the summary, here 10 and 20.
        ScalingAnalysisResult result = new ScalingAnalysisService().analyze(fixture.facade(), fixture.result, null);

        assertEquals(2, result.userLevelsAnalyzed);
        UserLevelMetrics ten = result.userLevelMetrics.get(0);
        assertEquals(10, ten.userLevel);
        assertNull(ten.userLevelRange);
        assertEquals(200, ten.avgDurationMs);
        assertEquals(100, ten.minDurationMs);
        assertEquals(400, ten.maxDurationMs);
        assertEquals(10f, ten.hitsPerSec, 1e-6);
        assertEquals(30, ten.successes);
        assertEquals(0, ten.failures);
        assertEquals(0.01f, ten.failureRate, 1e-6);
        UserLevelMetrics twenty = result.userLevelMetrics.get(1);
        assertEquals(20, twenty.userLevel);
        assertEquals(600, twenty.avgDurationMs);
        assertEquals(60, twenty.successes);
        assertEquals(6, twenty.failures);
        assertEquals(0.10f, twenty.failureRate, 1e-6);
        TrendAnalysis trend = result.trendAnalysis;
        // 600 / 200 = 3.0, the slowest level's average over the fastest level's.
        assertEquals(3.0, trend.degradationFactor, 1e-9);
        assertEquals(200, trend.minDurationMs);
        assertEquals(10, trend.minDurationAtUsers);
        assertEquals(600, trend.maxDurationMs);
        assertEquals(20, trend.maxDurationAtUsers);
        // A factor of exactly 3.0 is named significant.
        assertEquals("significant_degradation", trend.scalingPattern);
    }

    @Test
    void namesTheScalingPatternByDegradationFactor() {
        // 250 / 200 = 1.25 is named linear.
        assertEquals("linear_scaling", patternFor(200, 250));
        // 300 / 200 = 1.5 is moderate, and in the next case 1000 / 200 = 5.0 is severe.
        assertEquals("moderate_degradation", patternFor(200, 300));
        // Significant from 3.0: see comparesTheSummaryAtTenAndTwentyUsers.
        assertEquals("severe_degradation", patternFor(200, 1000));
    }

    @Test
    void analyzesExplicitUserLevelsInTheOrderGiven() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        ScalingAnalysisService service = new ScalingAnalysisService();

        // 15 has no level of its own in the summary, yet it reports 200 ms, the same as the
        // 10-user level.
        ScalingAnalysisResult explicit = service.analyze(fixture.facade(), fixture.result, List.of(20, 15));
        assertEquals(List.of(20, 15), explicit.userLevelMetrics.stream().map(level -> level.userLevel)
                .collect(Collectors.toList()));
        assertEquals(200, explicit.userLevelMetrics.get(1).avgDurationMs);
        // The trend goes by duration, not list order: 15 at 200 ms is the fastest level and 20 at
        // 600 ms the slowest.
        assertEquals(15, explicit.trendAnalysis.minDurationAtUsers);
        assertEquals(20, explicit.trendAnalysis.maxDurationAtUsers);

        ScalingAnalysisResult single = service.analyze(fixture.facade(), fixture.result, List.of(10));
        assertEquals(1, single.userLevelsAnalyzed);
        // One level leaves nothing to compare, so there is no trend.
        assertNull(single.trendAnalysis);

        // An empty list falls back to the summary's own two levels.
        assertEquals(2, service.analyze(fixture.facade(), fixture.result, List.of()).userLevelsAnalyzed);
        // 30 lies above both summary levels and makes the whole result null.
        assertNull(service.analyze(fixture.facade(), fixture.result, List.of(30)));
    }

    private static String patternFor(long duration10, long duration20) {
        // Builds a fixture from the given 10- and 20-user durations, with the second array all
        // zeros.
        LoadTestFixture fixture = new LoadTestFixture(new long[] {duration10, duration20}, new float[] {0f, 0f});
        ScalingAnalysisResult result = new ScalingAnalysisService().analyze(fixture.facade(), fixture.result, null);
        return result.trendAnalysis.scalingPattern;
    }
}
