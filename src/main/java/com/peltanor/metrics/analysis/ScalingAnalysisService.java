/*
 * Builds a per-user-level view of a load test's summary metrics and classifies how average
 * duration grows with load. analyze picks the user levels (the caller's list or the facade's), has
 * UserLevelMergedMetricSetFactory merge the test summary set by those levels, then reads each
 * merged sample's columns through indices looked up once in the merged definition. While reading,
 * it tracks the lowest positive and the highest average duration with their user levels, and those
 * two values decide the TrendAnalysis bucket. firstAvailableIndex lets each metric fall back from
 * a page-specific column to a general one.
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
import java.util.List;

/**
 * Service for analyzing performance scaling behavior across user loads.
 * Compares metrics across user levels to identify scaling patterns
 * and performance degradation.
 */
public class ScalingAnalysisService {

    /**
     * Result containing scaling analysis across user levels.
     */
    public static class ScalingAnalysisResult {
        /**
         * Equals the size of userLevelMetrics, so samples dropped at the user-level check are not
         * counted.
         */
        public int userLevelsAnalyzed;
        public List<UserLevelMetrics> userLevelMetrics;
        public TrendAnalysis trendAnalysis;
    }

    /**
     * Metrics for a single user level.
     */
    public static class UserLevelMetrics {
        public int userLevel;
        /**
         * Holds "min-max" text when the level is a range, otherwise null.
         */
        public String userLevelRange;
        public long avgDurationMs;
        public long minDurationMs;
        public long maxDurationMs;
        public float hitsPerSec;
        public long successes;
        public long failures;
        public float failureRate;
    }

    /**
     * Trend analysis showing degradation pattern.
     */
    public static class TrendAnalysis {
        /**
         * Highest average duration divided by the lowest positive one, rounded to two decimals;
         * 500 ms over 200 ms gives 2.5.
         */
        public double degradationFactor;
        public long minDurationMs;
        /**
         * User level of the first sample reaching the minimum; later ties do not replace it
         * because the comparison is strict, and the same holds for maxDurationAtUsers.
         */
        public int minDurationAtUsers;
        public long maxDurationMs;
        public int maxDurationAtUsers;
        /**
         * One of four fixed labels picked from degradationFactor thresholds in analyze.
         */
        public String scalingPattern;
        public String description;
    }

    /**
     * Analyze scaling across user levels using merged metric set.
     *
     * @param facade the loadtest analysis facade
     * @param testResult the loadtest result containing metric definitions
     * @param requestedUserLevels explicit user levels to analyze (optional)
     * @return ScalingAnalysisResult containing user level metrics and trends, or null if no user level data is available
     */
    public ScalingAnalysisResult analyze(LoadtestAnalysisFacade facade, LoadtestResult testResult, List<Integer> requestedUserLevels) {
        List<UserLevel> userLevels;

        // A non-empty caller list takes priority over the facade's levels; a null or empty list
        // falls through to the facade.
        if(requestedUserLevels != null && !requestedUserLevels.isEmpty())
        {
            userLevels = new ArrayList<>();
            for(int level : requestedUserLevels)
            {
                userLevels.add(new UserLevel(level));
            }
        }
        else
        {
            userLevels = facade.getAnalysisUserLevels();
        }

        if(userLevels == null || userLevels.isEmpty())
        {
            return null;
        }

        MetricSetDefinition summaryDef = testResult.getDefinition().getTestSummaryDefinition();
        IMetricSet summarySet = testResult.getMetricSetMap().getSet(summaryDef.getSetId());

        // The merged definition is derived from summaryDef, and every column index below is looked
        // up in it so the indices match the merged samples.
        MetricSetDefinition userLevelDef = new MetricSetDefinition(0, summaryDef);
        UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(userLevels);
        IMetricSet userLevelSet = factory.createMergedMetricSet(userLevelDef, summarySet, testResult);

        // Each lookup prefers the page-level metric and falls back to the general one; -1 means
        // neither column exists, and each such column is read only under a >= 0 check.
        int avgDurIndex = firstAvailableIndex(userLevelDef, PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.AVG_DUR);
        int minDurIndex = firstAvailableIndex(userLevelDef, PredefinedMetricDefinition.MIN_PAGE_DUR, PredefinedMetricDefinition.MIN_DUR);
        int maxDurIndex = firstAvailableIndex(userLevelDef, PredefinedMetricDefinition.MAX_PAGE_DUR, PredefinedMetricDefinition.MAX_DUR);
        int hitsPerSecIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        int successesIndex = firstAvailableIndex(userLevelDef, PredefinedMetricDefinition.PAGES_COMPLETED, PredefinedMetricDefinition.SUCCESSES);
        int failuresIndex = firstAvailableIndex(userLevelDef, PredefinedMetricDefinition.PAGES_FAILED, PredefinedMetricDefinition.FAILURES);
        int failureRateIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
        int userLevelIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

        List<UserLevelMetrics> metricsData = new ArrayList<>();
        // Sentinels: the first positive average always replaces Long.MAX_VALUE, while maxDuration
        // starting at 0 means a non-positive average never becomes the maximum.
        long minDuration = Long.MAX_VALUE;
        long maxDuration = 0;
        int minDurationUserLevel = 0;
        int maxDurationUserLevel = 0;

        for(ISample sample : userLevelSet.getSampleList())
        {
            UserLevelMetrics data = new UserLevelMetrics();

            // The user-level column may hold a UserLevel or a plain Number; any other value,
            // including null, skips the whole sample.
            Object userLevelObj = sample.getMetric(userLevelIndex);
            if(userLevelObj instanceof UserLevel)
            {
                UserLevel ul = (UserLevel) userLevelObj;
                data.userLevel = ul.getValue().intValue();
                data.userLevelRange = ul.isRange() ? ul.getMinimum() + "-" + ul.getMaximum() : null;
            }
            else if(userLevelObj instanceof Number)
            {
                data.userLevel = ((Number) userLevelObj).intValue();
            }
            else
            {
                // A skipped sample adds nothing to the list and never touches the minimum or
                // maximum.
                continue;
            }

            if(avgDurIndex >= 0)
            {
                Object durObj = sample.getMetric(avgDurIndex);
                if(durObj instanceof Number)
                {
                    data.avgDurationMs = ((Number) durObj).longValue();
                    // Zero averages are kept out of the minimum so the degradation factor never
                    // divides by zero.
                    if(data.avgDurationMs < minDuration && data.avgDurationMs > 0)
                    {
                        minDuration = data.avgDurationMs;
                        minDurationUserLevel = data.userLevel;
                    }
                    if(data.avgDurationMs > maxDuration)
                    {
                        maxDuration = data.avgDurationMs;
                        maxDurationUserLevel = data.userLevel;
                    }
                }
            }

            // For the remaining columns a non-Number value leaves the field at its default of 0.
            if(minDurIndex >= 0)
            {
                Object obj = sample.getMetric(minDurIndex);
                if(obj instanceof Number)
                {
                    data.minDurationMs = ((Number) obj).longValue();
                }
            }
            if(maxDurIndex >= 0)
            {
                Object obj = sample.getMetric(maxDurIndex);
                if(obj instanceof Number)
                {
                    data.maxDurationMs = ((Number) obj).longValue();
                }
            }
            if(hitsPerSecIndex >= 0)
            {
                Object obj = sample.getMetric(hitsPerSecIndex);
                if(obj instanceof Number)
                {
                    data.hitsPerSec = ((Number) obj).floatValue();
                }
            }
            if(successesIndex >= 0)
            {
                Object obj = sample.getMetric(successesIndex);
                if(obj instanceof Number)
                {
                    data.successes = ((Number) obj).longValue();
                }
            }
            if(failuresIndex >= 0)
            {
                Object obj = sample.getMetric(failuresIndex);
                if(obj instanceof Number)
                {
                    data.failures = ((Number) obj).longValue();
                }
            }
            if(failureRateIndex >= 0)
            {
                Object obj = sample.getMetric(failureRateIndex);
                if(obj instanceof Number)
                {
                    data.failureRate = ((Number) obj).floatValue();
                }
            }

            metricsData.add(data);
        }

        // If every sample was skipped the result is null, the same as when no user levels exist.
        if(metricsData.isEmpty())
        {
            return null;
        }

        ScalingAnalysisResult result = new ScalingAnalysisResult();
        result.userLevelsAnalyzed = metricsData.size();
        result.userLevelMetrics = metricsData;

        // A trend needs at least two levels and a positive minimum; if only one level had a
        // positive average, min and max come from that sample and the factor is 1.0.
        if(metricsData.size() >= 2 && minDuration > 0 && minDuration < Long.MAX_VALUE && maxDuration > 0)
        {
            TrendAnalysis trend = new TrendAnalysis();
            // Round to 2 decimal places
            trend.degradationFactor = Math.round(((double) maxDuration / minDuration) * 100.0) / 100.0;
            trend.minDurationMs = minDuration;
            trend.minDurationAtUsers = minDurationUserLevel;
            trend.maxDurationMs = maxDuration;
            trend.maxDurationAtUsers = maxDurationUserLevel;

            // Thresholds are tested in increasing order with strict less-than, so exactly 1.5 is
            // moderate, exactly 3.0 significant and exactly 5.0 severe; a factor of 2.5 lands in
            // moderate_degradation.
            if(trend.degradationFactor < 1.5)
            {
                trend.scalingPattern = "linear_scaling";
                trend.description = "Response time remains relatively stable as load increases. System scales well.";
            }
            else if(trend.degradationFactor < 3.0)
            {
                trend.scalingPattern = "moderate_degradation";
                // The two user levels are simply where the extremes occurred, so the "from" level
                // is not guaranteed to be lower than the "to" level.
                trend.description = String.format("Response time increases %.1fx from %d to %d users. Some degradation under load.",
                    trend.degradationFactor, minDurationUserLevel, maxDurationUserLevel);
            }
            else if(trend.degradationFactor < 5.0)
            {
                trend.scalingPattern = "significant_degradation";
                trend.description = String.format("Response time increases %.1fx from %d to %d users. Performance degrades significantly under load.",
                    trend.degradationFactor, minDurationUserLevel, maxDurationUserLevel);
            }
            else
            {
                trend.scalingPattern = "severe_degradation";
                trend.description = String.format("Response time increases %.1fx from %d to %d users. System may be at or near capacity.",
                    trend.degradationFactor, minDurationUserLevel, maxDurationUserLevel);
            }

            result.trendAnalysis = trend;
        }

        return result;
    }

    /**
     * Returns the index of the first candidate present in def, so argument order sets the
     * preference; null candidates are skipped, and -1 is returned when def or the array is null or
     * nothing matches.
     */
    static int firstAvailableIndex(MetricSetDefinition def, PredefinedMetricDefinition... candidates) {
        if(def == null || candidates == null) return -1;
        for (PredefinedMetricDefinition m : candidates) {
            if(m == null) continue;
            int idx = def.findDefinitionIndex(m);
            if(idx >= 0) return idx;
        }
        return -1;
    }

}
