package com.peltanor.metrics.analysis;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Service for analyzing test execution phase.
 * Builds phase and timing information for running and completed tests.
 */
public class TestPhaseService {

    /**
     * Result containing test phase information.
     */
    public static class TestPhaseResult {
        public String testName;
        public String status;
        public String phase;
        public long activeUsers;
        public long peakUsers;
        public long targetUsers;
        public String profileName;
        public double percentComplete;
        public long elapsedTimeMs;
        public long remainingTimeMs;
        public long totalDurationMs;
        public long sampleCount;
    }

    /**
     * Analyze a running test's phase based on provided metrics.
     * The active user count, completion and elapsed time are supplied by the caller.
     *
     * @param testResult the loadtest result
     * @param activeUsers current active user count (from external source)
     * @param percentComplete test completion percentage
     * @param elapsedTimeMs elapsed time in milliseconds
     * @return TestPhaseResult containing phase information
     */
    public TestPhaseResult analyzeRunning(LoadtestResult testResult, long activeUsers, double percentComplete, long elapsedTimeMs) {
        TestPhaseResult result = new TestPhaseResult();
        result.testName = testResult.getName();
        result.status = "RUNNING";
        result.activeUsers = activeUsers;
        // Peak is the most users the result recorded; target comes from the load profile and stays
        // 0 without one.
        result.peakUsers = testResult.getMaxUsers();
        result.percentComplete = percentComplete;
        result.elapsedTimeMs = elapsedTimeMs;
        result.sampleCount = testResult.getNumberSamples();

        LoadProfile loadProfile = testResult.getLoadProfile();
        if(loadProfile != null)
        {
            result.targetUsers = loadProfile.getEstimatedMaxUsers();
            result.profileName = loadProfile.getName();

            long totalDuration = loadProfile.getTotalDuration();
            // A zero or negative profile duration leaves the remaining and total times at 0
            // instead of guessing.
            if(totalDuration > 0)
            {
                // Clamped so an overrun reports 0 remaining rather than a negative value.
                result.remainingTimeMs = Math.max(0, totalDuration - elapsedTimeMs);
                result.totalDurationMs = totalDuration;
            }

            result.phase = determinePhase(activeUsers, result.targetUsers, percentComplete);
        }
        else
        {
            // Without a profile there is no target, so steady-state can never be chosen and the
            // phase follows completion alone.
            result.phase = determinePhase(activeUsers, 0, percentComplete);
        }

        return result;
    }

    /**
     * Analyze a completed test's phase.
     * Completed tests have no active users and 100% completion.
     *
     * @param testResult the loadtest result
     * @return TestPhaseResult containing phase information
     */
    public TestPhaseResult analyzeCompleted(LoadtestResult testResult) {
        TestPhaseResult result = new TestPhaseResult();
        result.testName = testResult.getName();
        result.status = "COMPLETED";
        result.phase = "finished";
        // Elapsed time is the recorded duration; totalDurationMs and remainingTimeMs stay 0 for
        // completed tests.
        result.elapsedTimeMs = testResult.getDuration();
        result.remainingTimeMs = 0;
        result.percentComplete = 100.0;
        result.activeUsers = 0;
        result.peakUsers = testResult.getMaxUsers();
        result.sampleCount = testResult.getNumberSamples();

        LoadProfile loadProfile = testResult.getLoadProfile();
        if(loadProfile != null)
        {
            result.targetUsers = loadProfile.getEstimatedMaxUsers();
            result.profileName = loadProfile.getName();
        }

        return result;
    }

    /**
     * Determine current test phase based on active users, target, and completion.
     *
     * @param activeUsers current active user count
     * @param targetUsers target user count from load profile
     * @param percentComplete test completion percentage
     * @return phase string: "ramp-up", "steady-state", "ramp-down", "finishing"
     */
    public String determinePhase(long activeUsers, long targetUsers, double percentComplete) {
        // Order matters: completion of 95 or more wins even at full load. Next, reaching 90% of
        // the target counts as steady, so 90 of 100 users qualifies. Otherwise, below 50%
        // completion is treated as ramp-up and anything later as ramp-down.
        if(percentComplete >= 95)
        {
            return "finishing";
        }
        else if(targetUsers > 0 && activeUsers >= targetUsers * 0.9)
        {
            return "steady-state";
        }
        else if(percentComplete < 50)
        {
            return "ramp-up";
        }
        else
        {
            return "ramp-down";
        }
    }
}
