/*
 * Builds one merged sample per user level from the test summary metric set, then reads average
 * duration, hits per second, page failure rate and user level from each sample. Each sample is
 * compared with the one before it in list order, and each pair can yield up to three degradation
 * points: a response-time ratio, an error-rate rise and a throughput drop. Points are ordered
 * critical, then warning, then info, and counted per severity. Null is returned when fewer than
 * two user levels are available, either from the facade or after samples without a usable user
 * level are skipped.
 */
package com.peltanor.metrics.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.webperformanceinc.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Identifies user-level points where performance degraded significantly.
 * Compares per-user-level aggregated metrics using merged metric sets from
 * UserLevelMergedMetricSetFactory.
 * Looks for: response time jumps, error rate spikes, throughput declines.
 */
public class DegradationPointService {

    /**
     * Ratio of the current average duration to the previous one, so 200ms to 300ms gives exactly
     * 1.5 and qualifies.
     */
    public static final double RESPONSE_TIME_THRESHOLD = 1.5;
    /**
     * Measured in percentage points, not as a ratio: a failure rate going from 2% to 8% is a
     * 6-point rise and qualifies.
     */
    public static final double ERROR_RATE_THRESHOLD = 5.0;
    /**
     * Fraction of the previous hits per second, checked against a negative relative change: 100 to
     * 90 hits/sec is -0.10 and qualifies.
     */
    public static final double THROUGHPUT_DECLINE_THRESHOLD = 0.10;

    public DegradationPointsResult analyze(LoadtestAnalysisFacade facade,
                                            LoadtestResult testResult) {
        List<UserLevel> userLevels = facade.getAnalysisUserLevels();
        // Callers get null rather than an empty result here and at the second check below.
        if (userLevels == null || userLevels.size() < 2) {
            return null;
        }

        // Get the summary metric set and build per-user-level merged metric set
        MetricSetDefinition summaryDef = testResult.getDefinition().getTestSummaryDefinition();
        IMetricSet summarySet = testResult.getMetricSetMap().getSet(summaryDef.getSetId());

        // The index lookups below are made on this definition, the same one the merged set is
        // built from.
        MetricSetDefinition userLevelDef = new MetricSetDefinition(0, summaryDef);
        UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(userLevels);
        IMetricSet userLevelSet = factory.createMergedMetricSet(userLevelDef, summarySet, testResult);

        // Find metric indices in the merged set
        int avgDurIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
        // A negative index is treated below as a metric that is absent, which leaves the matching
        // LevelData field at zero.
        int hitsPerSecIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        int failureRateIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
        int userLevelIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

        // Extract per-user-level data
        List<LevelData> levelData = new ArrayList<>();
        for (ISample sample : userLevelSet.getSampleList()) {
            LevelData ld = new LevelData();
            // The user level can come back either as a UserLevel or as a plain Number; samples
            // holding neither are dropped and are not counted in userLevelsAnalyzed.
            Object ulObj = sample.getMetric(userLevelIndex);
            if (ulObj instanceof UserLevel) {
                ld.userLevel = ((UserLevel) ulObj).getValue().intValue();
            } else if (ulObj instanceof Number) {
                ld.userLevel = ((Number) ulObj).intValue();
            } else {
                continue;
            }

            // Any value that is missing or not a Number stays 0, and a zero duration or throughput
            // turns off that check for both pairs that touch this level.
            if (avgDurIndex >= 0) {
                Object obj = sample.getMetric(avgDurIndex);
                if (obj instanceof Number) {
                    ld.avgDurationMs = ((Number) obj).longValue();
                }
            }
            if (hitsPerSecIndex >= 0) {
                Object obj = sample.getMetric(hitsPerSecIndex);
                if (obj instanceof Number) {
                    ld.hitsPerSec = ((Number) obj).floatValue();
                }
            }
            if (failureRateIndex >= 0) {
                Object obj = sample.getMetric(failureRateIndex);
                if (obj instanceof Number) {
                    ld.failureRate = ((Number) obj).floatValue();
                }
            }

            levelData.add(ld);
        }

        // Checked again because skipped samples can leave fewer than two levels even when the
        // facade reported enough.
        if (levelData.size() < 2) {
            return null;
        }

        // Compare consecutive user levels for degradation
        List<DegradationPoint> points = new ArrayList<>();
        // Only adjacent pairs are compared, so a slow rise spread over many levels can pass
        // without crossing any threshold.
        for (int i = 1; i < levelData.size(); i++) {
            LevelData prev = levelData.get(i - 1);
            LevelData curr = levelData.get(i);

            // Response time check
            if (prev.avgDurationMs > 0 && curr.avgDurationMs > 0) {
                // For example, 100ms to 400ms gives 4.0 (critical), 100ms to 250ms gives 2.5
                // (warning), and 100ms to 160ms gives 1.6 (info).
                double factor = (double) curr.avgDurationMs / prev.avgDurationMs;
                if (factor >= RESPONSE_TIME_THRESHOLD) {
                    DegradationPoint dp = new DegradationPoint();
                    dp.type = "response_time";
                    dp.fromUserLevel = prev.userLevel;
                    dp.toUserLevel = curr.userLevel;
                    dp.fromValue = prev.avgDurationMs;
                    dp.toValue = curr.avgDurationMs;
                    dp.changeFactor = Math.round(factor * 100.0) / 100.0;
                    dp.severity = factor >= 3.0 ? "critical" : factor >= 2.0 ? "warning" : "info";
                    dp.description = String.format(
                        "Response time increased %.1fx from %dms to %dms between %d and %d users",
                        factor, prev.avgDurationMs, curr.avgDurationMs,
                        prev.userLevel, curr.userLevel);
                    points.add(dp);
                }
            }

            // Error rate check
            double prevErrorPct = prev.failureRate * 100.0f;
            // The failure rate is a fraction, so it is scaled to a percentage before the point
            // difference is taken.
            double currErrorPct = curr.failureRate * 100.0f;
            double errorIncrease = currErrorPct - prevErrorPct;
            if (errorIncrease >= ERROR_RATE_THRESHOLD) {
                DegradationPoint dp = new DegradationPoint();
                dp.type = "error_rate";
                dp.fromUserLevel = prev.userLevel;
                dp.toUserLevel = curr.userLevel;
                dp.fromValue = Math.round(prevErrorPct * 100.0) / 100.0;
                dp.toValue = Math.round(currErrorPct * 100.0) / 100.0;
                // The ratio is used only when both rates are non-zero; a rise from 0% stores 0 and
                // avoids dividing by zero.
                dp.changeFactor = currErrorPct > 0 && prevErrorPct > 0
                    ? Math.round((currErrorPct / prevErrorPct) * 100.0) / 100.0 : 0;
                // For example, 1% to 25% is a 24-point rise (critical), and 3% to 15% is a
                // 12-point rise (warning).
                dp.severity = errorIncrease >= 20 ? "critical" : errorIncrease >= 10 ? "warning" : "info";
                dp.description = String.format(
                    "Error rate jumped from %.1f%% to %.1f%% between %d and %d users",
                    prevErrorPct, currErrorPct, prev.userLevel, curr.userLevel);
                points.add(dp);
            }

            // Throughput check
            if (prev.hitsPerSec > 0 && curr.hitsPerSec > 0) {
                // Relative change: 50 to 30 hits/sec gives -0.4 (critical) and 50 to 42 gives
                // -0.16 (warning). This check never produces info.
                double throughputChange = (curr.hitsPerSec - prev.hitsPerSec) / prev.hitsPerSec;
                if (throughputChange <= -THROUGHPUT_DECLINE_THRESHOLD) {
                    DegradationPoint dp = new DegradationPoint();
                    dp.type = "throughput_decline";
                    dp.fromUserLevel = prev.userLevel;
                    dp.toUserLevel = curr.userLevel;
                    dp.fromValue = Math.round(prev.hitsPerSec * 100.0) / 100.0;
                    dp.toValue = Math.round(curr.hitsPerSec * 100.0) / 100.0;
                    // Stored as a signed percentage, for example -40.0, unlike the multipliers
                    // stored for the other two types.
                    dp.changeFactor = Math.round(throughputChange * 10000.0) / 100.0;
                    dp.severity = throughputChange <= -0.3 ? "critical" : "warning";
                    dp.description = String.format(
                        "Throughput declined %.0f%% from %.1f to %.1f hits/sec between %d and %d users",
                        Math.abs(throughputChange * 100), prev.hitsPerSec, curr.hitsPerSec,
                        prev.userLevel, curr.userLevel);
                    points.add(dp);
                }
            }
        }

        // Sort by severity
        Collections.sort(points, new Comparator<DegradationPoint>() {
            @Override
            public int compare(DegradationPoint a, DegradationPoint b) {
                // Ascending rank puts critical first. Collections.sort is stable, so ties keep
                // level-pair order and, within a pair, the order response time, error rate,
                // throughput.
                return severityOrder(a.severity) - severityOrder(b.severity);
            }
        });

        DegradationPointsResult result = new DegradationPointsResult();
        result.userLevelsAnalyzed = levelData.size();
        result.degradationPoints = points;

        // Any severity other than critical or warning is counted as info, matching severityOrder.
        int critical = 0, warning = 0, info = 0;
        for (DegradationPoint dp : points) {
            if ("critical".equals(dp.severity)) critical++;
            else if ("warning".equals(dp.severity)) warning++;
            else info++;
        }
        result.criticalCount = critical;
        result.warningCount = warning;
        result.infoCount = info;

        return result;
    }

    /**
     * Unrecognised strings rank together with info.
     */
    private int severityOrder(String severity) {
        if ("critical".equals(severity)) return 0;
        if ("warning".equals(severity)) return 1;
        return 2;
    }

    /**
     * Per-level values where zero stands for missing or not numeric.
     */
    private static class LevelData {
        int userLevel;
        long avgDurationMs;
        float hitsPerSec;
        float failureRate;
    }

    // =========================================================================
    // Result classes
    // =========================================================================

    public static class DegradationPointsResult {
        /**
         * Counts levels that had a usable user level, not raw samples.
         */
        public int userLevelsAnalyzed;
        public int criticalCount;
        public int warningCount;
        public int infoCount;
        public List<DegradationPoint> degradationPoints;
    }

    public static class DegradationPoint {
        public String type;       // "response_time", "error_rate", "throughput_decline"
        public String severity;   // "critical", "warning", "info"
        public int fromUserLevel;
        public int toUserLevel;
        public double fromValue;
        public double toValue;
        public double changeFactor;  // Multiplier or percentage depending on type
        public String description;
    }
}
