/*
 * Flattens every page of every profile entry into a row of aggregate durations, completions,
 * failures and failure rate, adds completions per minute of the given test duration and a
 * per-user-level average-duration series, then sorts and trims the rows. analyze drives the walk
 * and keeps only entries whose name contains the optional filter, compared case-insensitively.
 * extractUserLevelData supplies each series, and getComparator chooses the order. Pages with
 * neither completions nor failures are dropped before sorting, and the total count is taken before
 * the limit applies.
 */
package com.peltanor.metrics.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Service for extracting and analyzing page-level performance metrics.
 */
public class PageMetricsService {

    /**
     * Individual page metric data point.
     */
    public static class PageMetricData {
        public String pageName;
        public String testcaseName;
        public long avgDurationMs;
        public long minDurationMs;
        /**
         * Taken from the page's peak maximum duration value.
         */
        public long maxDurationMs;
        public long completions;
        public long failures;
        public float failureRate;
        /**
         * Completions per minute rounded to two decimals; stays 0 when the test duration is not
         * positive.
         */
        public double throughputPerMin;
        /**
         * May be empty when the page has no usable user-level data; never null for rows built by
         * analyze.
         */
        public List<UserLevelDataPoint> userLevelData;
    }

    /**
     * User level data point for trend analysis.
     */
    public static class UserLevelDataPoint {
        public int userLevel;
        public long avgDurationMs;
    }

    /**
     * Complete page metrics analysis result.
     */
    public static class PageMetricsResult {
        public String sortedBy;
        /**
         * Supplied by the caller and used only for the throughput division, not read from the
         * facade.
         */
        public long testDurationMs;
        /**
         * Counted before the limit is applied, so it can be larger than the size of pages.
         */
        public int totalPagesFound;
        public List<PageMetricData> pages;
    }

    /**
     * Analyze page metrics for a loadtest result.
     * 
     * @param facade       The loadtest analysis facade
     * @param testDurationMs Test duration in milliseconds for throughput calculation
     * @param sortBy       Sort criterion: avgDuration, maxDuration, failureRate, completions
     * @param testcaseFilter Optional testcase name filter
     * @param limit        Maximum number of results to return
     * @return Analysis result with page metrics
     */
    public PageMetricsResult analyze(LoadtestAnalysisFacade facade, long testDurationMs,
            String sortBy, String testcaseFilter, int limit) {
        
        PageMetricsResult result = new PageMetricsResult();
        result.sortedBy = sortBy;
        result.testDurationMs = testDurationMs;
        
        List<PageMetricData> pageMetrics = new ArrayList<>();
        // This filter matches testcase (profile entry) names, not page names, and is lowercased
        // with Locale.ROOT on both sides; null keeps every entry.
        String lowerTestcaseFilter = testcaseFilter != null ? testcaseFilter.toLowerCase(Locale.ROOT) : null;
        
        // Collect metrics for each page
        for (ProfileEntryAnalysisFacade entry : facade.getProfileEntries()) {
            String entryName = entry.getName();
            
            // Apply testcase filter
            if (lowerTestcaseFilter != null && !entryName.toLowerCase(Locale.ROOT).contains(lowerTestcaseFilter)) {
                continue;
            }
            
            for (PageStepAnalysisFacade page : entry.getPages()) {
                PageMetricData data = new PageMetricData();
                data.pageName = page.getName();
                data.testcaseName = entryName;
                data.avgDurationMs = page.getAverageDurationValue();
                data.minDurationMs = page.getMinimumDurationValue();
                data.maxDurationMs = page.getPeakMaxDurationValue();
                data.completions = page.getCompletionsValue();
                data.failures = page.getFailuresValue();
                data.failureRate = page.getFailureRateValue();
                
                // Calculate throughput if duration available
                double testDurMinutes = testDurationMs / 60000.0;
                // Example: 1234 completions over 600000 ms, which is 10 minutes, gives 123.4; the
                // multiply, round, divide step keeps two decimal places.
                if (testDurMinutes > 0) {
                    data.throughputPerMin = Math.round((data.completions / testDurMinutes) * 100.0) / 100.0;
                }
                
                // Extract user level data for trend analysis
                data.userLevelData = extractUserLevelData(page);
                
                // The whole row, including its user-level series, is built first and only then
                // discarded when the page saw no activity.
                if (data.completions > 0 || data.failures > 0) {
                    pageMetrics.add(data);
                }
            }
        }
        
        // Sort based on requested sort field
        Comparator<PageMetricData> comparator = getComparator(sortBy);
        // Stable sort, so equal keys keep entry-then-page discovery order.
        Collections.sort(pageMetrics, comparator);
        
        result.totalPagesFound = pageMetrics.size();
        
        // Limit results
        if (pageMetrics.size() > limit) {
            // A copy rather than a view of the sublist; a limit of 0 gives an empty list, and a
            // negative limit makes subList throw.
            pageMetrics = new ArrayList<>(pageMetrics.subList(0, limit));
        }
        
        result.pages = pageMetrics;
        return result;
    }

    /**
     * Null and unrecognised values both fall through to descending average duration.
     */
    private Comparator<PageMetricData> getComparator(String sortBy) {
        if (sortBy == null) {
            sortBy = "avgDuration";
        }
        
        switch (sortBy) {
            case "failureRate":
                return new Comparator<PageMetricData>() {
                    @Override
                    public int compare(PageMetricData a, PageMetricData b) {
                        // Arguments reversed so higher failure rates come first; the other cases
                        // below follow the same descending pattern.
                        return Float.compare(b.failureRate, a.failureRate);
                    }
                };
            case "maxDuration":
                return new Comparator<PageMetricData>() {
                    @Override
                    public int compare(PageMetricData a, PageMetricData b) {
                        return Long.compare(b.maxDurationMs, a.maxDurationMs);
                    }
                };
            case "completions":
                return new Comparator<PageMetricData>() {
                    @Override
                    public int compare(PageMetricData a, PageMetricData b) {
                        return Long.compare(b.completions, a.completions);
                    }
                };
            case "avgDuration":
            default:
                return new Comparator<PageMetricData>() {
                    @Override
                    public int compare(PageMetricData a, PageMetricData b) {
                        return Long.compare(b.avgDurationMs, a.avgDurationMs);
                    }
                };
        }
    }

    /**
     * Builds a series of user level to average duration from the page's user-level metric set,
     * returning an empty list when the set, its definition or a needed metric is absent.
     */
    private List<UserLevelDataPoint> extractUserLevelData(PageStepAnalysisFacade page) {
        List<UserLevelDataPoint> points = new ArrayList<>();
        
        try {
            IMetricSet ulSet = page.getUserLevelMetricSet();
            MetricSetDefinition ulDef = page.getUserLevelMetricSetDefinition();
            
            if (ulSet == null || ulDef == null) {
                return points;
            }
            
            // Prefers the page-specific average duration metric and falls back to the generic
            // average only when the first is not defined.
            int avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
            if (avgDurIdx < 0) {
                avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            }
            int userLevelIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            
            if (avgDurIdx < 0 || userLevelIdx < 0) {
                return points;
            }
            
            for (ISample sample : ulSet.getSampleList()) {
                Object ulObj = sample.getMetric(userLevelIdx);
                int users;
                if (ulObj instanceof UserLevel) {
                    users = ((UserLevel) ulObj).getValue().intValue();
                } else if (ulObj instanceof Number) {
                    users = ((Number) ulObj).intValue();
                } else {
                    continue;
                }
                
                Object durObj = sample.getMetric(avgDurIdx);
                // A missing or non-numeric value reads as 0, and the positive check below drops
                // that sample.
                long avgDur = (durObj instanceof Number) ? ((Number) durObj).longValue() : 0;
                
                if (avgDur > 0) {
                    UserLevelDataPoint pt = new UserLevelDataPoint();
                    pt.userLevel = users;
                    pt.avgDurationMs = avgDur;
                    points.add(pt);
                }
            }
        } catch (RuntimeException e) {
            // Skip if data not available
        }
        
        // If a RuntimeException interrupts the loop, points gathered before it are still returned.
        return points;
    }
}
