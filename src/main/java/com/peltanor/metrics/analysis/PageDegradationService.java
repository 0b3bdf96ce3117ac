/*
 * Measures how much each page slows down as load rises, using the per-user-level metric set the
 * facade keeps for every page. analyze walks each profile entry and its pages, applying an
 * optional case-insensitive page-name filter, and turns each usable sample into a row of
 * durations, counts and rates. The highest and lowest positive average durations across those rows
 * give the degradation factor and its label. Rated pages are then sorted by the comparator that
 * getComparator picks, counted, and trimmed to the limit; null comes back when the facade offers
 * fewer than two analysis user levels.
 */
package com.peltanor.metrics.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.UserLevelMetricSetAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Service for analyzing page metric degradation trends across user levels.
 */
public class PageDegradationService {

    /**
     * Metrics for a page at a specific user level.
     */
    public static class UserLevelMetrics {
        /**
         * User count read from the sample's user-level metric, which may be a UserLevel or a plain
         * Number.
         */
        public int users;
        public long avgDurationMs;
        public long minDurationMs;
        public long maxDurationMs;
        public long successes;
        public long failures;
        /**
         * Copied as reported by the page failure-rate metric, not computed from successes and
         * failures; stays 0 when that metric is absent.
         */
        public float failureRate;
        public float hitsPerSec;
    }

    /**
     * Trend data for a single page across user levels.
     */
    public static class PageTrendData {
        public String pageName;
        public String testcaseName;
        public long overallAvgDurationMs;
        /**
         * Highest positive average duration divided by the lowest positive one, so it is always
         * 1.0 or more for a page that is kept.
         */
        public double degradationFactor;
        public String degradationLevel; // stable, moderate, significant, severe
        /**
         * User count of the first sample holding the lowest positive average; later samples with
         * an equal average do not replace it because the test is strict.
         */
        public int minDurationUsers;
        public int maxDurationUsers;
        /**
         * Rows in the metric set's sample order, holding only samples that had both a user level
         * and a numeric average duration.
         */
        public List<UserLevelMetrics> userLevelMetrics;
    }

    /**
     * Complete page degradation analysis result.
     */
    public static class PageDegradationResult {
        /**
         * Echoes the caller's argument as given, so it can be null or an unknown name even though
         * sorting falls back to degradation factor.
         */
        public String sortedBy;
        public int userLevelsAnalyzed;
        /**
         * Values taken from the facade's analysis levels, independent of which samples any single
         * page has.
         */
        public List<Integer> userLevels;
        /**
         * Counted before the limit is applied, so it can exceed the size of pageTrends.
         */
        public int totalPagesAnalyzed;
        public List<PageTrendData> pageTrends;
    }

    /**
     * Analyze page degradation trends across user levels.
     * 
     * @param facade      The loadtest analysis facade
     * @param pageFilter  Optional page name filter
     * @param limit       Maximum number of pages to return
     * @param sortBy      Sort criterion: degradationFactor, avgDuration, name
     * @return Analysis result with page trends, or null if insufficient user levels
     */
    public PageDegradationResult analyze(LoadtestAnalysisFacade facade, String pageFilter, 
            int limit, String sortBy) {
        
        // Two levels are the least that can show a change; this guard is facade-wide, and each
        // page is checked again below.
        List<UserLevel> userLevels = facade.getAnalysisUserLevels();
        if (userLevels == null || userLevels.size() < 2) {
            return null; // Need at least 2 user levels for trend analysis
        }
        
        PageDegradationResult result = new PageDegradationResult();
        result.sortedBy = sortBy;
        result.userLevelsAnalyzed = userLevels.size();
        result.userLevels = new ArrayList<>();
        for (UserLevel ul : userLevels) {
            result.userLevels.add(ul.getValue().intValue());
        }
        
        List<PageTrendData> pageTrends = new ArrayList<>();
        // Lowercased once with Locale.ROOT, the same locale used on page names, so matching does
        // not depend on the default locale; null means no filtering.
        String lowerFilter = pageFilter != null ? pageFilter.toLowerCase(Locale.ROOT) : null;
        
        // Analyze each profile entry
        for (ProfileEntryAnalysisFacade entry : facade.getProfileEntries()) {
            String entryName = entry.getName();
            
            for (PageStepAnalysisFacade page : entry.getPages()) {
                String pageName = page.getName();
                
                // Apply filter
                if (lowerFilter != null && !pageName.toLowerCase(Locale.ROOT).contains(lowerFilter)) {
                    continue;
                }
                
                // Each page carries its own user-level metric set and definition, so metric
                // indices are looked up again for every page.
                UserLevelMetricSetAnalysisFacade userLevelAnalysis = page.getUserlevelAnalysis();
                IMetricSet userLevelSet = userLevelAnalysis.getMetricSet();
                MetricSetDefinition userLevelDef = userLevelAnalysis.getSetDefinition();
                
                // Get metric indices
                int avgDurIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                // A negative index means the definition lacks that metric; each optional field
                // below is read only when its index is non-negative and otherwise stays 0.
                int minDurIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR);
                int maxDurIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
                int userLevelIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
                int successesIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
                int failuresIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
                int failureRateIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
                int hitsPerSecIndex = userLevelDef.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
                
                // Average duration is the only metric whose absence drops the page outright; fewer
                // than two samples cannot produce a trend.
                if (avgDurIndex < 0 || userLevelSet.getNumberSamples() < 2) {
                    continue; // Need metrics and at least 2 user levels
                }
                
                PageTrendData trendData = new PageTrendData();
                trendData.pageName = pageName;
                trendData.testcaseName = entryName;
                trendData.overallAvgDurationMs = page.getAverageDurationValue();
                trendData.userLevelMetrics = new ArrayList<>();
                
                // Starting min at Long.MAX_VALUE and max at 0 lets the first positive average set
                // both; if no sample has a positive average they stay at these values.
                long minDuration = Long.MAX_VALUE;
                long maxDuration = 0;
                int minDurationUsers = 0;
                int maxDurationUsers = 0;
                
                // Collect metrics at each user level
                for (ISample sample : userLevelSet.getSampleList()) {
                    // A fresh row per sample; a `continue` below discards it without adding
                    // anything.
                    UserLevelMetrics uld = new UserLevelMetrics();
                    
                    // User level
                    Object ulObj = sample.getMetric(userLevelIndex);
                    // Samples whose user-level value is neither type are skipped entirely, before
                    // any other metric is read.
                    if (ulObj instanceof UserLevel) {
                        uld.users = ((UserLevel) ulObj).getValue().intValue();
                    } else if (ulObj instanceof Number) {
                        uld.users = ((Number) ulObj).intValue();
                    } else {
                        continue;
                    }
                    
                    // Average duration
                    Object durObj = sample.getMetric(avgDurIndex);
                    // A missing or non-numeric average also skips the sample, since the factor
                    // cannot be computed without it.
                    if (durObj instanceof Number) {
                        uld.avgDurationMs = ((Number) durObj).longValue();
                    } else {
                        continue;
                    }
                    
                    // Optional metrics
                    if (minDurIndex >= 0) {
                        Object minDurObj = sample.getMetric(minDurIndex);
                        if (minDurObj instanceof Number) {
                            uld.minDurationMs = ((Number) minDurObj).longValue();
                        }
                    }
                    if (maxDurIndex >= 0) {
                        Object maxDurObj = sample.getMetric(maxDurIndex);
                        if (maxDurObj instanceof Number) {
                            uld.maxDurationMs = ((Number) maxDurObj).longValue();
                        }
                    }
                    if (successesIndex >= 0) {
                        Object sObj = sample.getMetric(successesIndex);
                        if (sObj instanceof Number) {
                            uld.successes = ((Number) sObj).longValue();
                        }
                    }
                    if (failuresIndex >= 0) {
                        Object fObj = sample.getMetric(failuresIndex);
                        if (fObj instanceof Number) {
                            uld.failures = ((Number) fObj).longValue();
                        }
                    }
                    if (failureRateIndex >= 0) {
                        Object frObj = sample.getMetric(failureRateIndex);
                        if (frObj instanceof Number) {
                            uld.failureRate = ((Number) frObj).floatValue();
                        }
                    }
                    if (hitsPerSecIndex >= 0) {
                        Object hpsObj = sample.getMetric(hitsPerSecIndex);
                        if (hpsObj instanceof Number) {
                            uld.hitsPerSec = ((Number) hpsObj).floatValue();
                        }
                    }
                    
                    // Added before the min/max tracking, so a row with an average of 0 is still
                    // listed but never becomes the minimum.
                    trendData.userLevelMetrics.add(uld);
                    
                    // Track min/max durations
                    if (uld.avgDurationMs > 0 && uld.avgDurationMs < minDuration) {
                        minDuration = uld.avgDurationMs;
                        minDurationUsers = uld.users;
                    }
                    // Strict comparison keeps the earliest sample's user count when several share
                    // the highest average.
                    if (uld.avgDurationMs > maxDuration) {
                        maxDuration = uld.avgDurationMs;
                        maxDurationUsers = uld.users;
                    }
                }
                
                // An unchanged max of 0 means no sample had a positive average; skipped samples
                // can also leave fewer than two rows, so the page is dropped here.
                if (minDuration <= 0 || maxDuration <= 0 || trendData.userLevelMetrics.size() < 2) {
                    continue;
                }
                
                // Calculate degradation factor
                trendData.degradationFactor = (double) maxDuration / minDuration;
                // Worked example: averages of 250 ms and 900 ms give 900 / 250 = 3.6, which is
                // below 5.0 but not below 3.0, so it is labelled significant; under 1.5 is stable,
                // under 3.0 moderate, 5.0 and above severe.
                trendData.minDurationUsers = minDurationUsers;
                trendData.maxDurationUsers = maxDurationUsers;
                
                // Determine degradation level
                if (trendData.degradationFactor < 1.5) {
                    trendData.degradationLevel = "stable";
                } else if (trendData.degradationFactor < 3.0) {
                    trendData.degradationLevel = "moderate";
                } else if (trendData.degradationFactor < 5.0) {
                    trendData.degradationLevel = "significant";
                } else {
                    trendData.degradationLevel = "severe";
                }
                
                pageTrends.add(trendData);
            }
        }
        
        // Sort based on requested sort field
        Comparator<PageTrendData> comparator = getComparator(sortBy);
        // Collections.sort is stable, so pages with equal keys keep their discovery order of
        // entry, then page.
        Collections.sort(pageTrends, comparator);
        
        // Recorded before trimming so callers can tell how many pages qualified in total.
        result.totalPagesAnalyzed = pageTrends.size();
        
        // Limit results
        if (pageTrends.size() > limit) {
            // Copies the sublist so the result does not hold a view; a limit of 0 yields an empty
            // list, and a negative limit makes subList throw.
            pageTrends = new ArrayList<>(pageTrends.subList(0, limit));
        }
        
        result.pageTrends = pageTrends;
        return result;
    }

    /**
     * Null and any unrecognised value both end up with the degradation-factor order through the
     * default branch.
     */
    private Comparator<PageTrendData> getComparator(String sortBy) {
        if (sortBy == null) {
            sortBy = "degradationFactor";
        }
        
        switch (sortBy) {
            case "avgDuration":
                return new Comparator<PageTrendData>() {
                    @Override
                    public int compare(PageTrendData a, PageTrendData b) {
                        // Arguments reversed to sort descending, slowest overall average first.
                        return Long.compare(b.overallAvgDurationMs, a.overallAvgDurationMs);
                    }
                };
            case "name":
                return new Comparator<PageTrendData>() {
                    @Override
                    public int compare(PageTrendData a, PageTrendData b) {
                        // Null names compare as empty strings, so they sort ahead of named pages
                        // in this ascending, case-insensitive order.
                        String nameA = a.pageName != null ? a.pageName : "";
                        String nameB = b.pageName != null ? b.pageName : "";
                        return nameA.compareToIgnoreCase(nameB);
                    }
                };
            case "degradationFactor":
            default:
                return new Comparator<PageTrendData>() {
                    @Override
                    public int compare(PageTrendData a, PageTrendData b) {
                        // Descending, so the pages that slowed down most come first.
                        return Double.compare(b.degradationFactor, a.degradationFactor);
                    }
                };
        }
    }
}
