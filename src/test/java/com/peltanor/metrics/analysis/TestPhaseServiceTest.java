/*
 * Checks TestPhaseService. analyzeRunning turns a live user count, percent complete and elapsed
 * time into a phase and timings using the result's load profile, and analyzeCompleted reports a
 * finished test. determinePhase maps active users, target users and percent complete to a phase
 * name. In each test, peak users and the sample count come from the summary samples.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.TestPhaseService.TestPhaseResult;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import org.junit.jupiter.api.Test;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests TestPhaseService: the phase and timing of a running test from its load profile, of a
 * completed test, and the phase bands.
 */
class TestPhaseServiceTest {

    @Test
    void reportsARunningTestAtFullLoadAsSteadyState() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The arguments are the result, active users, percent complete and elapsed ms.
        TestPhaseResult result = new TestPhaseService().analyzeRunning(fixture.result, 20, 37.5, 30_000);

        assertEquals("Checkout test", result.testName);
        assertEquals("RUNNING", result.status);
        // 20 users against a 20-user target at 37.5% complete is steady state.
        assertEquals("steady-state", result.phase);
        assertEquals(20, result.activeUsers);
        assertEquals(20, result.peakUsers);
        assertEquals(20, result.targetUsers);
        assertEquals("Two steps", result.profileName);
        assertEquals(37.5, result.percentComplete, 1e-9);
        assertEquals(30_000, result.elapsedTimeMs);
        // The remaining time is the 80 000 ms total less the 30 000 ms elapsed.
        assertEquals(50_000, result.remainingTimeMs);
        assertEquals(80_000, result.totalDurationMs);
        assertEquals(8, result.sampleCount);
    }

    @Test
    void clampsRemainingTimeAndGoesByCompletionWithoutAProfile() {
        TestPhaseService service = new TestPhaseService();

        TestPhaseResult overrun = service.analyzeRunning(LoadTestFixture.standard().result, 10, 99, 90_000);
        // 90 000 ms elapsed against an 80 000 ms total would leave -10 000, which is clamped to 0.
        assertEquals(0, overrun.remainingTimeMs);

        MetricSet summary = new MetricSet(new MetricSetDefinition(1, ELAPSED_TIME, TOTAL_USERS));
        summary.addSample(0L, 20);
        TestPhaseResult noProfile = service.analyzeRunning(new LoadtestResult("Bare", summary), 20, 40, 10_000);
        // Without a profile the target is 0, so the phase follows completion alone: 40% reads as
        // ramp-up even with 20 users active.
        assertEquals("ramp-up", noProfile.phase);
        assertEquals(0, noProfile.targetUsers);
        assertNull(noProfile.profileName);
        // With no planned total, the remaining time is 0.
        assertEquals(0, noProfile.remainingTimeMs);
        // The peak comes from the summary's single sample of 20 users.
        assertEquals(20, noProfile.peakUsers);
    }

    @Test
    void reportsACompletedTestAsFinished() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        TestPhaseResult result = new TestPhaseService().analyzeCompleted(fixture.result);

        assertEquals("COMPLETED", result.status);
        assertEquals("finished", result.phase);
        assertEquals(80_000, result.elapsedTimeMs);
        assertEquals(0, result.remainingTimeMs);
        assertEquals(100.0, result.percentComplete, 1e-9);
        // A finished test has no active users, but its peak of 20 still comes from the samples.
        assertEquals(0, result.activeUsers);
        assertEquals(20, result.peakUsers);
        assertEquals(20, result.targetUsers);
        assertEquals("Two steps", result.profileName);
        assertEquals(8, result.sampleCount);
    }

    @Test
    void determinesPhaseFromCompletionAndTargetUsers() {
        TestPhaseService service = new TestPhaseService();

        // 95% complete is finishing, even at the full target.
        assertEquals("finishing", service.determinePhase(20, 20, 95));
        // 18 of 20 users is 90% of the target, enough for steady state below 95% complete.
        assertEquals("steady-state", service.determinePhase(18, 20, 94));
        // 17 of 20 users (85%) falls short of steady state; below 50% complete that reads as
        // ramp-up, and from 50% as ramp-down.
        assertEquals("ramp-up", service.determinePhase(17, 20, 49.9));
        assertEquals("ramp-down", service.determinePhase(17, 20, 50));
        // With a target of 0, 60% complete reads as ramp-down.
        assertEquals("ramp-down", service.determinePhase(20, 0, 60));
    }
}
