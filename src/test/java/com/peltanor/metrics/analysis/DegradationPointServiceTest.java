/*
 * Checks how degradation points are found between neighbouring user levels and how they are
 * graded. Response time is graded by the ratio of the two levels' values. Error rate is graded by
 * its rise in percentage points, whatever its ratio. Throughput is graded by its percent decline.
 * Most cases build a LoadTestFixture with one duration and one failure rate per level, at 10 and
 * 20 users. The throughput and null cases use result(), which builds a summary and a test plan
 * directly, so the number of levels and the hits per second can vary.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.DegradationPointService.DegradationPoint;
import com.peltanor.metrics.analysis.DegradationPointService.DegradationPointsResult;
import com.webperfcenter.trainer.model.testplan.TestPlanStep;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests DegradationPointService: degradation points between consecutive user levels, graded by
 * the response time, error rate and throughput thresholds.
 */
class DegradationPointServiceTest {

    @Test
    void findsTheDegradationBetweenTenAndTwentyUsers() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The service reads metrics through the facade and the test plan through the raw result,
        // so it is given both.
        DegradationPointsResult result = new DegradationPointService().analyze(fixture.facade(), fixture.result);

        assertEquals(2, result.userLevelsAnalyzed);
        assertEquals(2, result.degradationPoints.size());
        DegradationPoint time = result.degradationPoints.get(0);
        assertEquals("response_time", time.type);
        assertEquals("critical", time.severity);
        assertEquals(10, time.fromUserLevel);
        assertEquals(20, time.toUserLevel);
        assertEquals(200, time.fromValue, 1e-9);
        assertEquals(600, time.toValue, 1e-9);
        // 600 / 200 = 3.0, which reaches the critical step.
        assertEquals(3.0, time.changeFactor, 1e-9);
        DegradationPoint errors = result.degradationPoints.get(1);
        assertEquals("error_rate", errors.type);
        // The error rate goes from 1 % to 10 %, a ratio of 10. It is still only info, because its
        // 9-point rise is below the 10-point warning step.
        assertEquals("info", errors.severity);
        assertEquals(1.0, errors.fromValue, 1e-9);
        assertEquals(10.0, errors.toValue, 1e-9);
        assertEquals(10.0, errors.changeFactor, 1e-9);
        // These are the counts of critical, warning and info points, in that order.
        assertEquals(List.of(1, 0, 1), List.of(result.criticalCount, result.warningCount, result.infoCount));
    }

    @Test
    void gradesResponseTimeRiseFromFactorOnePointFive() {
        // 290 / 200 = 1.45, just under the 1.5 info step, so no point is produced.
        assertTrue(analyze(200, 290, 0f, 0f).degradationPoints.isEmpty());
        assertPoint(analyze(200, 300, 0f, 0f), "response_time", "info", 1.5);
        // 400 / 200 = 2.0, which reaches the warning step.
        assertPoint(analyze(200, 400, 0f, 0f), "response_time", "warning", 2.0);
        // Critical from 3.0: see findsTheDegradationBetweenTenAndTwentyUsers.
    }

    @Test
    void gradesErrorRateRiseInPercentagePoints() {
        // A 4-point rise is below the 5-point info step.
        assertTrue(analyze(200, 200, 0f, 0.04f).degradationPoints.isEmpty());
        // Rising from 0 % leaves no ratio, so the change factor is 0.
        assertPoint(analyze(200, 200, 0f, 0.05f), "error_rate", "info", 0);
        assertPoint(analyze(200, 200, 0f, 0.10f), "error_rate", "warning", 0);
        // 0 % to 20 % is a 20-point rise, which is critical.
        assertPoint(analyze(200, 200, 0f, 0.20f), "error_rate", "critical", 0);
    }

    @Test
    void flagsThroughputDeclinesOfTenAndThirtyPercent() {
        // The level pairs are 10→20 with no change, 20→30 with a drop from 100 to 85 hits per
        // second, and 30→40 with a drop from 85 to 50.
        LoadtestResult result = result(new int[] {10, 20, 30, 40}, new float[] {100, 100, 85, 50}, 10, 20, 30, 40);

        DegradationPointsResult analysis = new DegradationPointService()
                .analyze(new LoadtestAnalysisFacade(result), result);

        assertEquals(4, analysis.userLevelsAnalyzed);
        assertEquals(2, analysis.degradationPoints.size());
        // The critical point comes first even though it lies between the higher levels, so points
        // are ordered by severity, not by user level. 50 against 85 is about −41 %, past the 30 %
        // step.
        DegradationPoint critical = analysis.degradationPoints.get(0);
        assertEquals("throughput_decline", critical.type);
        assertEquals("critical", critical.severity);
        assertEquals(30, critical.fromUserLevel);
        assertEquals(40, critical.toUserLevel);
        DegradationPoint warning = analysis.degradationPoints.get(1);
        assertEquals("throughput_decline", warning.type);
        assertEquals("warning", warning.severity);
        assertEquals(20, warning.fromUserLevel);
        assertEquals(30, warning.toUserLevel);
        // For throughput, changeFactor holds the percent change: (85 − 100) / 100 × 100 = −15.
        // That falls between the 10 % warning step and the 30 % critical step.
        assertEquals(-15.0, warning.changeFactor, 1e-9);
    }

    @Test
    void returnsNullWithFewerThanTwoLevels() {
        LoadtestResult oneLevel = result(new int[] {10, 10}, new float[] {10, 10}, 10);
        // Only one plateau is planned, so there is no pair of levels to compare.
        assertNull(new DegradationPointService().analyze(new LoadtestAnalysisFacade(oneLevel), oneLevel));

        // The plan reaches 20 users, but no sample has them, so only one level has data.
        LoadtestResult oneLevelWithData = result(new int[] {10, 10}, new float[] {10, 10}, 10, 20);
        assertNull(new DegradationPointService()
                .analyze(new LoadtestAnalysisFacade(oneLevelWithData), oneLevelWithData));
    }

    /**
     * Builds a fixture whose only difference between 10 and 20 users is the given average
     * durations and failure rates.
     */
    private static DegradationPointsResult analyze(long duration10, long duration20, float rate10, float rate20) {
        LoadTestFixture fixture = new LoadTestFixture(new long[] {duration10, duration20},
                new float[] {rate10, rate20});
        return new DegradationPointService().analyze(fixture.facade(), fixture.result);
    }

    /**
     * Every grading case must yield exactly one point, of the given type, severity and change
     * factor.
     */
    private static void assertPoint(DegradationPointsResult result, String type, String severity,
                                    double changeFactor) {
        assertEquals(1, result.degradationPoints.size());
        DegradationPoint point = result.degradationPoints.get(0);
        assertEquals(type, point.type);
        assertEquals(severity, point.severity);
        assertEquals(changeFactor, point.changeFactor, 1e-9);
    }

    /**
     * A result whose summary has one sample per 10 s with these users and hits per second
     * (200 ms, no failures), and a plateau per planned level, one every 10 s.
     */
    private static LoadtestResult result(int[] users, float[] hitsPerSec, int... plateaus) {
        // The columns are in the order that addSample takes its values below.
        MetricSet summary = new MetricSet(new MetricSetDefinition(1, ELAPSED_TIME, TOTAL_USERS, AVG_DUR,
                HITS_SEC, PAGE_FAILURE_RATE));
        for (int i = 0; i < users.length; i++) {
            // Sample i sits at i × 10 s. It has a fixed 200 ms and no failures, so only throughput
            // can produce a point.
            summary.addSample(i * 10_000L, users[i], 200L, hitsPerSec[i], 0f);
        }
        LoadtestResult result = new LoadtestResult("Custom", summary);
        for (int i = 0; i < plateaus.length; i++) {
            // Plateau i starts at i × 10 s and lasts 10 s, so it lines up with sample i.
            result.addTestPlanStep(new TestPlanStep(true, i * 10_000L, 10_000, plateaus[i]));
        }
        return result;
    }
}
