package com.peltanor.metrics;

import com.peltanor.metrics.dto.ChartDataPointDTO;
import com.peltanor.metrics.dto.ErrorDetailDTO;
import com.peltanor.metrics.dto.ErrorInstanceDTO;
import com.peltanor.metrics.dto.ErrorInstancesResponseDTO;
import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.EstimatedCapacityDTO;
import com.peltanor.metrics.dto.ExplorerTreeResponseDTO;
import com.peltanor.metrics.dto.PageErrorDTO;
import com.peltanor.metrics.dto.PagePerformanceDTO;
import com.peltanor.metrics.dto.PageSummaryDTO;
import com.peltanor.metrics.dto.PageTransactionsResponseDTO;
import com.peltanor.metrics.dto.ScatterPlotPointDTO;
import com.peltanor.metrics.dto.ServerMetricsDTO;
import com.peltanor.metrics.dto.ServerMetricsUserLevelDTO;
import com.peltanor.metrics.dto.SlowestPagesResponseDTO;
import com.peltanor.metrics.dto.SlowestTransactionsResponseDTO;
import com.peltanor.metrics.dto.SubstitutionDTO;
import com.peltanor.metrics.dto.TestCaseDTO;
import com.peltanor.metrics.dto.TestSummaryDTO;
import com.peltanor.metrics.dto.TimeSeriesDTO;
import com.peltanor.metrics.dto.TimeSeriesDataPointDTO;
import com.peltanor.metrics.dto.TransactionMetricsDTO;
import com.peltanor.metrics.dto.TransactionPerformanceDTO;
import com.peltanor.metrics.dto.UserLevelDTO;
import com.peltanor.metrics.dto.UserLevelDataPointDTO;
import com.peltanor.metrics.dto.UserLevelMetricRowDTO;
import com.peltanor.metrics.dto.UserLevelValueDTO;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.ParameterSubstitution;
import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.util.DateUtil;
import com.webperformanceinc.datamodel.goals.NoPageDurationGoal;
import com.webperformanceinc.datamodel.goals.PageDurationGoal;
import com.webperformanceinc.datamodel.metrics.DurationDetailMetric;
import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PeakPageAnalysisItem;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.webperformanceinc.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.net.http.HttpTransaction;
import com.webperformanceinc.realbrowsers.model.exceptions.BrowserStepError;
import com.webperformanceinc.realbrowsers.model.testcase.ITestcase;
import com.webperformanceinc.report.failures.ErrorModel;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns load test results into summary, time series, user level and server metric
 * data transfer objects.
 */
public class MetricsTransformer {

    private static final Logger LOGGER = Logger.getLogger(MetricsTransformer.class.getName());
    private static final int MAX_RESPONSE_CONTENT_CHARS = 50000;

    
    /** Accumulator for slowest transaction analysis */
    private static class TxnHolder {
        List<TransactionAnalysisFacade> allTxns = new ArrayList<>();
        String url;
        double maxAvgDurMs;
        double cumulativeMs;
        long totalCompletions;
        long cumulativeBytes;
        Set<String> distinctEntries = new LinkedHashSet<>();

        /**
         * The holder always starts with one transaction and one entry name.
         */
        TxnHolder(TransactionAnalysisFacade t, String u, String entryName,
                  double maxMs, double cumMs, long comps, long cumBytes) {
            allTxns.add(t);
            this.url = u;
            this.maxAvgDurMs = maxMs;
            this.cumulativeMs = cumMs;
            this.totalCompletions = comps;
            this.cumulativeBytes = cumBytes;
            this.distinctEntries.add(entryName);
        }

        /**
         * Merging keeps the largest average duration seen and adds up time, completions and bytes.
         * Entry names are deduplicated in first-seen order.
         */
        void merge(TransactionAnalysisFacade t, String entryName,
                   double maxMs, double cumMs, long comps, long cumBytes) {
            allTxns.add(t);
            maxAvgDurMs = Math.max(maxAvgDurMs, maxMs);
            cumulativeMs += cumMs;
            totalCompletions += comps;
            cumulativeBytes += cumBytes;
            distinctEntries.add(entryName);
        }
    }

    /**
     * Factory for LoadtestAnalysisFacade; subclasses may override it.
     */
    protected LoadtestAnalysisFacade createSlowestTxnAnalysisFacade(LoadtestResult result) {
        return new LoadtestAnalysisFacade(result);
    }

    /**
     * Transform LoadtestResult into TestSummaryDTO
     * Uses LoadtestAnalysisFacade for data extraction
     * 
     * @param loadtestResult The LoadtestResult object
     * @param testId Test identifier
     * @return TestSummaryDTO for serialization
     */
    @SuppressWarnings("unchecked")
    public TestSummaryDTO transformToSummary(Object loadtestResult, String testId) {
        try {
            // Cast to LoadtestResult type
            LoadtestResult result = (LoadtestResult) loadtestResult;
            
            // Create LoadtestAnalysisFacade for data access
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            
            // Test name is the testId
            String testName = testId;
            
            // Extract max users
            int maxUsers = analysis.getMaxUsersValue();
            
            // Extract total requests
            String totalHitsStr = analysis.getTotalHits();
            // Total hits arrive as a string; 0 is the fallback passed for unparsable input.
            long totalRequests = parseNumeric(totalHitsStr, 0);
            
            // Extract errors count (sum all errors)
            long totalFailures = 0;
            // Failures are the sum of per-error counts, so a single error type with count 5 adds
            // 5, not 1.
            for (ErrorModel error : analysis.getErrors()) {
                totalFailures += error.getCount();
            }
            
            // Calculate error rate
            double errorRate = totalRequests > 0 ? (double) totalFailures / totalRequests : 0.0;
            
            // Extract duration metrics from MetricSet
            // (AvgPageDur gives the average; MaxPageDur serves as the p95/p99 proxy)
            double avgDuration = 0.0;
            double p95Duration = 0.0;
            double p99Duration = 0.0;
            
            IMetricSet summaryMetricSet = analysis.getMetricSet();
            MetricSetDefinition summarySetDef = analysis.getSetDefinition();
            
            // Averages need at least one sample; otherwise all duration fields stay 0.
            if (summaryMetricSet != null && summarySetDef != null && summaryMetricSet.getNumberSamples() > 0) {
                // Find response time metric indices
                int avgDurIndex = summarySetDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
                int maxDurIndex = summarySetDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_PAGE_DUR);
                
                // Each index is optional on its own. Without the average column avgDuration stays
                // 0, and without the max column both percentiles stay 0.
                if (avgDurIndex != -1 || maxDurIndex != -1) {
                    List<ISample> samples = summaryMetricSet.getSampleList();
                    double sumAvg = 0.0;
                    // The max starts at 0.0, so if all sample maxima are negative or unreadable
                    // the reported maximum is 0.
                    double maxDur = 0.0;
                    int validSamples = 0;
                    
                    for (ISample sample : samples) {
                        if (avgDurIndex != -1) {
                            Object avgObj = sample.getMetric(avgDurIndex);
                            sumAvg += convertMetricToDouble(avgObj);
                            // validSamples counts every sample once the average column exists,
                            // including samples whose value converts to 0. The mean is therefore
                            // over all samples.
                            validSamples++;
                        }
                        
                        if (maxDurIndex != -1) {
                            Object maxObj = sample.getMetric(maxDurIndex);
                            double sampleMax = convertMetricToDouble(maxObj);
                            if (sampleMax > maxDur) {
                                maxDur = sampleMax;
                            }
                        }
                    }
                    
                    if (validSamples > 0) {
                        avgDuration = sumAvg / validSamples;
                    }
                    
                    // Use MaxPageDur as p95/p99 proxy (conservative measure)
                    p95Duration = maxDur;
                    p99Duration = maxDur;
                    
                    LOGGER.info(String.format("Summary metrics: avgDuration=%.2f ms, maxDuration=%.2f ms, samples=%d",
                        avgDuration, maxDur, validSamples));
                }
            }
            
            // Build summary time series from metric set (simplified)
            List<TimeSeriesDTO> timeSeries = new ArrayList<>();
            if (summaryMetricSet != null && summarySetDef != null) {
                int elapsedIndex = summarySetDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
                int usersIndex = summarySetDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
                int avgDurIndex = summarySetDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
                
                // The summary series is built only when elapsed time, users and average duration
                // all exist. Otherwise it is empty, not partial.
                if (elapsedIndex != -1 && usersIndex != -1 && avgDurIndex != -1) {
                    long testStartTime = result.getStartTime();
                    List<ISample> samples = summaryMetricSet.getSampleList();
                    
                    for (ISample sample : samples) {
                        Object elapsedObj = sample.getMetric(elapsedIndex);
                        // Only a boxed Long elapsed value is used. Anything else counts as 0, so
                        // the point lands at the test start time.
                        long elapsedMs = (elapsedObj instanceof Long) ? (Long) elapsedObj : 0;
                        // Elapsed milliseconds become absolute time. A start of 1,000,000 plus
                        // elapsed 15,000 gives 1,015,000.
                        long timestamp = testStartTime + elapsedMs;
                        
                        Object usersObj = sample.getMetric(usersIndex);
                        // Only a boxed Integer user count is read; other numeric types report 0
                        // users.
                        int users = (usersObj instanceof Integer) ? (Integer) usersObj : 0;
                        
                        Object valueObj = sample.getMetric(avgDurIndex);
                        double value = convertMetricToDouble(valueObj);
                        
                        timeSeries.add(new TimeSeriesDTO(timestamp, value, users));
                    }
                }
            }
            
            // Create DTO
            TestSummaryDTO summary = new TestSummaryDTO(
                testName,
                maxUsers,
                avgDuration,
                p95Duration,
                p99Duration,
                errorRate,
                totalRequests,
                timeSeries
            );
            
            // Set analysis-level error and page failure counts
            summary.setTotalErrors(analysis.getTotalErrorCount());
            summary.setTotalPagesWithErrors(analysis.getTotalPageFailuresRaw());

            // The after-exclusion fields are set only when rules exist. Otherwise just the flag is
            // cleared and they keep the DTO defaults.
            if (analysis.hasExclusionRules()) {
                summary.setHasExclusionRules(true);
                summary.setTotalErrorsAfterExclusion(analysis.getTotalErrorCountAfterExclusions());
                summary.setTotalPagesWithErrorsAfterExclusion(analysis.getPageFailureCountAfterExclusions());
                summary.setExcludedErrorCount(analysis.getExcludedErrorCount());
            } else {
                summary.setHasExclusionRules(false);
            }

            LOGGER.info(String.format("Transformed summary for testId=%s: %s", testId, summary.toString()));

            return summary;
            
        } catch (Exception e) {
            // Any failure, including a ClassCastException from a wrong input type, is logged and
            // rethrown wrapped.
            LOGGER.severe("Failed to transform LoadtestResult to TestSummaryDTO: " + e.getMessage());
            throw new RuntimeException("Metrics transformation failed", e);
        }
    }

    /**
     * Transform LoadtestResult into `TimeSeriesDTO` list
     * Uses LoadtestAnalysisFacade to extract time series from test summary metrics
     * 
     * @param loadtestResult The LoadtestResult object
     * @param metric Metric identifier
     * @param path Transaction/page path (used only in log messages)
     * @return List of TimeSeriesDTO for the metric
     */
    @SuppressWarnings("unchecked")
    public List<TimeSeriesDTO> transformToTimeSeries(Object loadtestResult, String metric, String path) {
        try {
            // Cast to LoadtestResult type
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            
            List<TimeSeriesDTO> timeSeries = new ArrayList<>();
            
            // Get test summary metric set
            IMetricSet metricSet = analysis.getMetricSet();
            MetricSetDefinition setDef = analysis.getSetDefinition();
            
            if (metricSet == null || setDef == null) {
                LOGGER.warning("No test summary metrics found in LoadtestResult");
                return timeSeries;
            }
            
            // Find indices for elapsed time and users
            int elapsedTimeIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int totalUsersIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
            
            // Find the metric column index based on the metric parameter
            int metricIndex = getMetricIndexForName(setDef, metric);
            
            // All three columns are required, so a missing one gives an empty list rather than
            // points with zeroed fields.
            if (elapsedTimeIndex == -1 || totalUsersIndex == -1 || metricIndex == -1) {
                LOGGER.warning(String.format("Could not find required metric indices: elapsed=%d, users=%d, metric=%d",
                    elapsedTimeIndex, totalUsersIndex, metricIndex));
                return timeSeries;
            }
            
            LOGGER.info(String.format("Extracting time series: metric=%s, path=%s, samples=%d",
                metric, path, metricSet.getNumberSamples()));
            
            // Convert MetricSet samples to TimeSeriesDTO
            // Absolute timestamp = testStartTime + elapsedMs
            long testStartTime = result.getStartTime();
            List<ISample> samples = metricSet.getSampleList();
            
            for (ISample sample : samples) {
                // Get elapsed time and compute absolute timestamp
                Object elapsedObj = sample.getMetric(elapsedTimeIndex);
                // Non-Long elapsed values become 0, placing that point at the test start time.
                long elapsedMs = (elapsedObj instanceof Long) ? (Long) elapsedObj : 0;
                long timestamp = testStartTime + elapsedMs;
                
                // Get users
                Object usersObj = sample.getMetric(totalUsersIndex);
                int users = (usersObj instanceof Integer) ? (Integer) usersObj : 0;
                
                // Get metric value based on metric type
                Object valueObj = sample.getMetric(metricIndex);
                double value = convertMetricToDouble(valueObj);
                
                timeSeries.add(new TimeSeriesDTO(timestamp, value, users));
            }
            
            // The point count always equals the summary sample count, because no sample is
            // filtered.
            LOGGER.info(String.format("Time series extracted: metric=%s, path=%s, points=%d",
                metric, path, timeSeries.size()));
            
            return timeSeries;
            
        } catch (Exception e) {
            LOGGER.severe("Failed to transform time series: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Time series transformation failed", e);
        }
    }

    /**
     * Transform LoadtestResult into UserLevelDTO list
     * Each user level represents a load level with aggregated metrics during that load
     * 
     * User levels are built from the test plan.
     * 
     * @param loadtestResult The LoadtestResult object
     * @param metric Metric identifier (avgResponseTime, maxResponseTime, errorRate, etc.)
     * @param path Transaction/page path (used only in log messages)
     * @return List of UserLevelDTO for actual user levels in this test
     */
    @SuppressWarnings("unchecked")
    public List<UserLevelDTO> transformToUserLevels(Object loadtestResult, String metric, String path) {
        try {
            // Cast to LoadtestResult type
            LoadtestResult result = (LoadtestResult) loadtestResult;
            List<UserLevelDTO> userLevels = new ArrayList<>();

            // Get test summary metric set
            MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
            // The summary set is looked up only when a summary definition exists. Either being
            // null ends in an empty list.
            IMetricSet summarySet = summaryDef != null
                ? result.getMetricSetMap().getSet(summaryDef.getSetId()) : null;
            
            if (summaryDef == null || summarySet == null) {
                LOGGER.warning("No test summary metrics found in LoadtestResult");
                return userLevels;
            }
            
            // Extract user levels from test plan
            List<UserLevel> applicableLevels = extractUserLevelsFromTestPlan(result);
            
            LOGGER.info(String.format("Extracted %d user levels from test plan", applicableLevels.size()));
            for (UserLevel level : applicableLevels) {
                if (level.isRange()) {
                    LOGGER.info(String.format("User level: %d (range: %d-%d)", 
                        level.getValue().intValue(), level.getMinimum(), level.getMaximum()));
                } else {
                    LOGGER.info(String.format("User level: %d (single value)", 
                        level.getValue().intValue()));
                }
            }
            
            // Validate test data has samples for at least one user level
            if (applicableLevels.isEmpty()) {
                LOGGER.warning("No user levels have samples in this test");
                return userLevels;
            }
            
            LOGGER.info(String.format("User levels with data: %d levels (max=%d users)", 
                applicableLevels.size(), result.getMaxUsers()));
            
            // Create aggregated metric set definition (includes the USER_LEVEL column)
            MetricSetDefinition aggregatedDef = new MetricSetDefinition(0, summaryDef);
            
            // Create factory with user levels from test plan
            UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(applicableLevels);
            
            // Aggregate samples by user level
            IMetricSet aggregatedSet = 
                factory.createMergedMetricSet(aggregatedDef, summarySet, result);
            
            // An empty list is returned for every "no data" case in this method. Only thrown
            // exceptions become RuntimeException.
            if (aggregatedSet == null || aggregatedSet.getNumberSamples() == 0) {
                LOGGER.warning("User-level aggregation produced no data");
                return userLevels;
            }
            
            // Map metric ID to PredefinedMetricDefinition
            MetricDefinition metricDef = 
                mapMetricIdToDefinition(metric);
            // mapMetricIdToDefinition returns null for null or unrecognised IDs. Those fall back
            // to the average page duration instead of failing.
            if (metricDef == null) {
                LOGGER.warning("Unknown metric ID: " + metric + " - defaulting to AVG_PAGE_DUR");
                metricDef = PredefinedMetricDefinition.AVG_PAGE_DUR;
            }
            
            // Get columns from aggregated metric set
            int numColumns = aggregatedDef.getNumberDefinitions();
            // The user level column is read by position, so this depends on the merged definition
            // placing that column last; findDefinitionIndex is not used for it.
            int userLevelIndex = numColumns - 1;  // the USER_LEVEL column is last
            int metricIndex = aggregatedDef.findDefinitionIndex(metricDef);
            
            // The fallback metric can still be absent from the aggregated definition. In that case
            // the result is an empty list, not an error.
            if (metricIndex == -1) {
                LOGGER.warning("Could not find metric " + metric + " in aggregated data");
                return userLevels;
            }
            
            LOGGER.info(String.format("User-level aggregation complete: metric=%s, path=%s, samples=%d",
                metric, path, aggregatedSet.getNumberSamples()));
            
            // Extract user-level samples from aggregated metric set
            List<ISample> samples = aggregatedSet.getSampleList();
            
            for (ISample sample : samples) {
                // Get user level from sample
                Object userLevelObj = sample.getMetric(userLevelIndex);
                int userLevel = 0;
                
                if (userLevelObj != null && userLevelObj instanceof UserLevel) {
                    UserLevel ul = 
                        (UserLevel) userLevelObj;
                    // For a range level this takes its representative value, not the minimum or
                    // maximum logged above.
                    userLevel = ul.getValue().intValue();
                }
                
                // A sample whose user level column is missing or not a UserLevel keeps 0 and is
                // skipped. A real level of 0 users is skipped the same way.
                if (userLevel == 0) {
                    LOGGER.warning("Could not extract user level value from sample");
                    continue;
                }
                
                // Get metric value for this user level
                Object metricObj = sample.getMetric(metricIndex);
                double metricValue = convertMetricToDouble(metricObj);
                
                // For single sample per user level, use the metric value as average
                double avg = metricValue;
                double p95 = metricValue;  // Placeholder: same as avg for single sample
                double p99 = metricValue;  // Placeholder: same as avg for single sample
                // The aggregated set holds one merged sample per level, so avg, p95 and p99 all
                // carry the same merged value and the count is 1.
                int sampleCount = 1;  // Each sample represents one user level
                
                // Create and add UserLevelDTO
                userLevels.add(new UserLevelDTO(userLevel, avg, p95, p99, sampleCount));
                LOGGER.info(String.format("Extracted user level: level=%d, %s=%.2f",
                    userLevel, metric, metricValue));
            }
            
            LOGGER.info(String.format("User levels extracted: metric=%s, path=%s, count=%d",
                metric, path, userLevels.size()));
            
            return userLevels;
            
        } catch (Exception e) {
            LOGGER.severe("Failed to transform user levels: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("User levels transformation failed", e);
        }
    }

    /**
     * Transform LoadtestResult into ServerMetricsDTO list
     * Extracts per-server metric definitions from MetricSets in LoadtestResult
     * Each server yields one DTO holding a time series per metric
     * - Uses MetricSet sample iteration order (no sorting)
     * - Timestamp = elapsed time of the sample; users are looked up from the test summary
     * 
     * @param loadtestResult The LoadtestResult object
     * @param testId Test identifier
     * @return List of ServerMetricsDTO with all metrics per server (one entity per server)
     */
    @SuppressWarnings("unchecked")
    public List<ServerMetricsDTO> transformToServerMetrics(Object loadtestResult, String testId) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            
            List<ServerAnalysisFacade> servers = analysis.getServers();
            
            // A null or empty server list returns a fresh empty list, not an error.
            if (servers == null || servers.isEmpty()) {
                LOGGER.info("[transformToServerMetrics] No servers found for test: " + testId);
                return new ArrayList<>();
            }
            
            LOGGER.info(String.format("[transformToServerMetrics] Found %d servers for test: %s", 
                servers.size(), testId));
            
            // First, build a map from elapsedTime to users from the test summary
            Map<Long, Integer> timestampToUsersMap = new HashMap<>();
            
            // A failure here is logged and swallowed, so server metrics are still produced; every
            // sample then gets 0 users.
            try {
                MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
                IMetricSet summarySet = summaryDef != null
                    ? result.getMetricSetMap().getSet(summaryDef.getSetId()) : null;
                
                if (summaryDef != null && summarySet != null) {
                    int timeIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
                    int usersIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
                    
                    if (timeIndex != -1 && usersIndex != -1) {
                        // Build the map: timestamp -> users
                        for (int i = 0; i < summarySet.getNumberSamples(); i++) {
                            ISample sample = summarySet.getSample(i);
                            Object timeObj = sample.getMetric(timeIndex);
                            Object usersObj = sample.getMetric(usersIndex);
                            
                            // Long is tried first, then any Number is narrowed with longValue.
                            // Null or other types become 0, so several unreadable samples all
                            // collapse onto key 0.
                            long timestamp = timeObj instanceof Long ? (Long) timeObj : 
                                           (timeObj instanceof Number ? ((Number) timeObj).longValue() : 0L);
                            int users = usersObj instanceof Integer ? (Integer) usersObj :
                                       (usersObj instanceof Number ? ((Number) usersObj).intValue() : 0);
                            
                            // When two summary samples share an elapsed time, the later one's user
                            // count wins.
                            timestampToUsersMap.put(timestamp, users);
                        }
                        
                        LOGGER.info(String.format("[transformToServerMetrics] Built timestamp->users map with %d entries from test summary",
                            timestampToUsersMap.size()));
                    } else {
                        LOGGER.warning("[transformToServerMetrics] Could not find time or users index in test summary");
                    }
                } else {
                    LOGGER.warning("[transformToServerMetrics] Test summary data not available");
                }
            } catch (Exception e) {
                LOGGER.warning("[transformToServerMetrics] Error building timestamp->users map: " + e.getMessage());
            }
            
            List<ServerMetricsDTO> serverMetrics = new ArrayList<>();
            
            // Process each server
            for (ServerAnalysisFacade serverFacade : servers) {
                // Each server is isolated. An exception drops only that server's DTO, and the loop
                // continues with the rest.
                try {
                    // Extract name and hostname from getName(), formatted as name@host
                    String fullName = serverFacade.getName();
                    String serverName = fullName;
                    String serverHost = fullName; // Fallback
                    
                    if (fullName != null && fullName.contains("@")) {
                        // The name is split at the first "@" only. "app@host@x" gives name "app"
                        // and host "host@x"; without "@", both fields hold the whole name.
                        String[] parts = fullName.split("@", 2);
                        serverName = parts[0];  // Before @ = Name
                        serverHost = parts[1];  // After @ = Host
                    }

                    IMetricSet metricSet = serverFacade.getMetricSet();
                    MetricSetDefinition setDef = serverFacade.getSetDefinition();
                    
                    // A server without a metric set or definition is logged and left out of the
                    // result.
                    if (metricSet != null && setDef != null) {
                        // Find ElapsedTime and TotalUsers indices for timestamp mapping
                        int elapsedTimeIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
                        int totalUsersIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
                        
                        // Initialize all metric definitions and prepare for population
                        Map<String, List<TimeSeriesDTO>> metricsMap = new LinkedHashMap<>();
                        int numDefinitions = setDef.getNumberDefinitions();
                        
                        // Create one metric key per MetricDefinition
                        // Store index->metricKey mapping for quick lookup during sample iteration
                        Map<Integer, String> indexToKeyMap = new HashMap<>();
                        
                        for (int i = 0; i < numDefinitions; i++) {
                            // Skip special columns that aren't metrics
                            if (i == elapsedTimeIndex || i == totalUsersIndex) {
                                continue;
                            }
                            
                            MetricDefinition metricDef = setDef.getDefinition(i);
                            String metricName = metricDef.getName();
                            // Convert metric name to a key
                            String metricKey = convertMetricNameToKey(metricName);
                            // Two definitions whose names convert to the same key share one list
                            // in metricsMap. Both columns are then appended to that series for
                            // every sample, and the first key's insertion position is kept.
                            indexToKeyMap.put(i, metricKey);
                            metricsMap.put(metricKey, new ArrayList<>());
                        }
                        
                        // Collect all samples in natural iteration order
                        // Timestamp = elapsed time of the sample
                        List<ISample> samples = metricSet.getSampleList();
                        
                        // With no samples, the DTO is still added, holding empty series for every
                        // metric key.
                        if (samples != null) {
                            for (ISample sample : samples) {
                                // Get elapsedTime to use as timestamp and lookup users
                                long timestamp = 0;
                                int users = 0;
                                
                                if (elapsedTimeIndex != -1) {
                                    Object elapsedObj = sample.getMetric(elapsedTimeIndex);
                                    // Only a boxed Long is accepted here, unlike the summary map
                                    // above, which also takes any Number. A non-Long elapsed value
                                    // falls back to 0 and then looks up users for timestamp 0.
                                    timestamp = (elapsedObj instanceof Long) ? (Long) elapsedObj : 0;
                                }
                                
                                // Look up users from the summary's timestamp->users map
                                users = timestampToUsersMap.getOrDefault(timestamp, 0);
                                
                                // Extract all metric values in a single iteration by index
                                for (Map.Entry<Integer, String> entry : indexToKeyMap.entrySet()) {
                                    int metricIndex = entry.getKey();
                                    String metricKey = entry.getValue();
                                    
                                    Object metricObj = sample.getMetric(metricIndex);
                                    double metricValue = convertMetricToDouble(metricObj);
                                    
                                    List<TimeSeriesDTO> timeSeries = metricsMap.get(metricKey);
                                    timeSeries.add(new TimeSeriesDTO(timestamp, metricValue, users));
                                }
                            }
                        }
                        
                        // Create ServerMetricsDTO with all metric types
                        ServerMetricsDTO dto = new ServerMetricsDTO(serverName, serverHost);
                        
                        // Add each metric series under its key with a "TimeSeries" suffix
                        for (Map.Entry<String, List<TimeSeriesDTO>> entry : metricsMap.entrySet()) {
                            // Keys reach the DTO with a "TimeSeries" suffix. A converted key
                            // "hitsSec", for example, is stored as "hitsSecTimeSeries".
                            String metricKey = entry.getKey() + "TimeSeries";
                            dto.addMetric(metricKey, entry.getValue());
                        }
                        
                        serverMetrics.add(dto);
                        
                        LOGGER.info(String.format("[transformToServerMetrics] Extracted server: name=%s, host=%s, %d metric types with %d samples each", 
                            serverName, serverHost, metricsMap.size(), samples != null ? samples.size() : 0));
                    } else {
                        LOGGER.warning("[transformToServerMetrics] Null metric set for server: " + fullName);
                    }
                    
                } catch (Exception e) {
                    LOGGER.warning("[transformToServerMetrics] Error processing server: " + e.getMessage());
                    // Continue with next server
                }
            }
            
            LOGGER.info(String.format("[transformToServerMetrics] Completed for test %s: extracted %d servers", 
                testId, serverMetrics.size()));
            
            return serverMetrics;
            
        } catch (Exception e) {
            LOGGER.severe("[transformToServerMetrics] Error: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Map external metric ID to PredefinedMetricDefinition
     */
    private MetricDefinition mapMetricIdToDefinition(String metricId) {
        // Null returns null here, so callers apply their own default.
        if (metricId == null) return null;
        
        // Matching is case-insensitive, so "AvgResponseTime" and "avgresponsetime" both map to the
        // average page duration.
        switch (metricId.toLowerCase()) {
            case "responsetime":
            case "avgresponsetime":
                return PredefinedMetricDefinition.AVG_PAGE_DUR;
            case "minresponsetime":
                return PredefinedMetricDefinition.MIN_PAGE_DUR;
            case "maxresponsetime":
                return PredefinedMetricDefinition.MAX_PAGE_DUR;
            case "hitspersec":
                return PredefinedMetricDefinition.HITS_SEC;
            case "pagespersec":
                return PredefinedMetricDefinition.PAGES_PER_SEC;
            case "bandwidthout":
                return PredefinedMetricDefinition.BANDWIDTH_OUT;
            // "errorrate" maps to the page failure rate metric, not to requests.
            case "errorrate":
                return PredefinedMetricDefinition.PAGE_FAILURE_RATE;
            case "failedpages":
            case "totalpagesfailed":
                return PredefinedMetricDefinition.TOTAL_PAGES_FAILED;
            default:
                LOGGER.warning("Unknown metric ID: " + metricId);
                return null;
        }
    }

	/**
	 * Extract user levels from test plan steps
	 * Each plateau becomes a user level with min/current/max users from metric data
	 */
	private List<UserLevel> extractUserLevelsFromTestPlan(LoadtestResult loadtestResult) {
		List<UserLevel> testUserLevels = new ArrayList<>();

		List<IHumanReadableTestPlanStep> testPlan =
			loadtestResult.getTestPlanSteps();

		int samplePeriod = loadtestResult.getLoadProfile().getSamplePeriod();
		MetricSetDefinition testSummaryDef =
			loadtestResult.getDefinition().getTestSummaryDefinition();
		IMetricSet testSummaryMetricSet =
			loadtestResult.getMetricSetMap().getSet(testSummaryDef.getSetId());

		int timeIndex = testSummaryDef.findDefinitionIndex(
			PredefinedMetricDefinition.ELAPSED_TIME);
		int usersIndex = testSummaryDef.findDefinitionIndex(
			PredefinedMetricDefinition.TOTAL_USERS);

		for (IHumanReadableTestPlanStep plateau : testPlan) {
			if (!plateau.isPlateau()) {
				continue;
			}

			//stop at plateaus reaching into the rampdown when rampdown is ignored in user analysis
			if ((loadtestResult.getStartTime() + plateau.getStartTimeMillis()+ plateau.getDurationMillis()) >
				loadtestResult.getRampdownTime() && loadtestResult.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled()) {
				break;
			}

			// These are sentinels. If they are still set after scanning, no sample fell inside the
			// plateau, and the check further down skips it.
			int minUsers = Integer.MAX_VALUE;
			int maxUsers = Integer.MIN_VALUE;

			//align the plateau start to whole seconds
			long timeOfMetricToCheck = (plateau.getStartTimeMillis() / 1000) * 1000;

			for (int i = 0; i < testSummaryMetricSet.getNumberSamples(); i++) {
				ISample sample = testSummaryMetricSet.getSample(i);
				Number elapsedTime = (Number) sample.getMetric(timeIndex);
				boolean startsInPlateau = (elapsedTime.longValue() >= timeOfMetricToCheck);
				// A sample counts only if its whole period fits inside the plateau window: it
				// starts at elapsed time t and covers t to t+samplePeriod-1. With a plateau
				// starting at 12,000 ms, lasting 60,000 ms, and a 5,000 ms period, a sample at
				// 67,000 (ending at 71,999) is kept, while one at 68,000 (ending at 72,999) is
				// dropped.
				boolean endsInPlateau = ((elapsedTime.longValue()+samplePeriod-1) <= (timeOfMetricToCheck + plateau.getDurationMillis()));
				if (startsInPlateau && endsInPlateau) {
					int numberUsers = ((Number) sample.getMetric(usersIndex)).intValue();
					if (numberUsers < minUsers) {
						minUsers = numberUsers;
					}
					if (numberUsers > maxUsers) {
						maxUsers = numberUsers;
					}
				}
			}

			//scan the samples a second time when the first pass found none
			if (minUsers == Integer.MAX_VALUE) {
				for (int i = 0; i < testSummaryMetricSet.getNumberSamples(); i++) {
					ISample sample = testSummaryMetricSet.getSample(i);
					long elapsedTime = ((Number) sample.getMetric(timeIndex)).longValue();
					boolean startsInPlateau = (elapsedTime >= timeOfMetricToCheck);
					boolean endsInPlateau = ((elapsedTime+samplePeriod-1) <= (timeOfMetricToCheck + plateau.getDurationMillis()));

					if (startsInPlateau && endsInPlateau) {
						int numberUsers = ((Number) sample.getMetric(usersIndex)).intValue();
						if (numberUsers < minUsers) {
							minUsers = numberUsers;
						}
						if (numberUsers > maxUsers) {
							maxUsers = numberUsers;
						}
					}
				}
			}

			// A plateau with no matching samples adds no user level. Samples from the rampdown or
			// from outside any plateau never create levels.
			if ((minUsers == Integer.MAX_VALUE) || (maxUsers == Integer.MIN_VALUE)) {
				//couldn't find this plateau in the actual data
				continue;
			}

			int plateauUsers = plateau.getUserLevel();
			UserLevel newUserLevel;
			// When every matching sample shows the same user count, the level holds only the
			// planned plateau users. Otherwise it records the measured min and max around the
			// planned value.
			if (minUsers == maxUsers) {
				newUserLevel = new UserLevel(plateauUsers);
			} else {
				newUserLevel = new UserLevel(minUsers, plateauUsers, maxUsers);
			}

			// Duplicates are found through UserLevel equality, so two plateaus that produce an
			// equal level are listed once. The first one found keeps its place in the list.
			if (!testUserLevels.contains(newUserLevel)) {
				testUserLevels.add(newUserLevel);
			}
		}

		// If no plateau matched the data, one level from 0 to getMaxUsersToAnalyze() is added. The
		// returned list is therefore never empty.
		if (testUserLevels.isEmpty()) {
			int plateauUsers = loadtestResult.getMaxUsersToAnalyze();
			UserLevel newUserLevel =
				new UserLevel(0, plateauUsers,
					loadtestResult.getMaxUsersToAnalyze());
			testUserLevels.add(newUserLevel);
		}

		return testUserLevels;
	}

	/**
	 * Get metric index from metric name
	 * Maps server metric names to PredefinedMetricDefinition
	 */
	private int getMetricIndexForName(MetricSetDefinition setDef, String metricName) {
		PredefinedMetricDefinition metricDef = null;

		// Map metric names to PredefinedMetricDefinition
		switch (metricName) {
			case "responseTime":
				metricDef = PredefinedMetricDefinition.AVG_PAGE_DUR;
				break;
			case "hitsPerSec":
				metricDef = PredefinedMetricDefinition.HITS_SEC;
				break;
			case "pagesPerSec":
				metricDef = PredefinedMetricDefinition.PAGES_PER_SEC;
				break;
			case "bandwidthIn":
				metricDef = PredefinedMetricDefinition.BANDWIDTH_IN;
				break;
			case "bandwidthOut":
				metricDef = PredefinedMetricDefinition.BANDWIDTH_OUT;
				break;
			case "errorRate":
				// Page failure rate for summary metric
				metricDef = PredefinedMetricDefinition.PAGE_FAILURE_RATE;
				break;
			case "failedPages":
			case "totalPagesFailed":
				metricDef = PredefinedMetricDefinition.TOTAL_PAGES_FAILED;
				break;
			default:
				LOGGER.warning("Unknown metric name: " + metricName);
				// Unknown names return -1 without a lookup. Callers must treat a negative index as
				// missing before reading a sample.
				return -1;
		}

		// Find the index in the metric set definition
		return setDef.findDefinitionIndex(metricDef);
	}

	/**
	 * Convert metric value to double
	 * Handles Double, Float, Long and Integer; anything else gives 0.0
	 */
	private double convertMetricToDouble(Object value) {
		// Null and any type not listed, such as BigDecimal, both become 0.0. A missing value
		// cannot be told apart from a real zero.
		if (value == null) {
			return 0.0;
		}

		if (value instanceof Double) {
			return (Double) value;
		}

		if (value instanceof Float) {
			return ((Float) value).doubleValue();
		}

		if (value instanceof Long) {
			return ((Long) value).doubleValue();
		}

		if (value instanceof Integer) {
			return ((Integer) value).doubleValue();
		}

		// Default fallback
		return 0.0;
	}


	/**
	 * Parse numeric string to long.
	 * Handles comma separators and invalid values gracefully.
	 */
	private long parseNumeric(String value, long defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}

		try {
			// Remove comma separators and parse
			String cleaned = value.replace(",", "").trim();
			return Long.parseLong(cleaned);
		} catch (NumberFormatException e) {
			LOGGER.warning(String.format("Failed to parse numeric value: '%s', using fallback: %d", value, defaultValue));
			return defaultValue;
		}
	}

	// ==========================================================================================
	// SERVER METRICS USER LEVEL TRANSFORMATION
	// ==========================================================================================

	/**
	 * Transform LoadtestResult into List of ServerMetricsUserLevelDTO.
	 *
	 * For each server, the user-level metric set is read and every metric column is grouped
	 * under a key with a "UserLevels" suffix (e.g. "cpuUserLevels"), holding one value per user level.
	 *
	 * DATA SOURCE:
	 * - Iterates through each ServerAnalysisFacade in LoadtestAnalysisFacade
	 * - Extracts user-level metric sets from each server
	 * - Each sample corresponds to a specific user level
	 *
	 * @param loadtestResult Full LoadtestResult object
	 * @param testId Test ID for logging purposes
	 * @return List of ServerMetricsUserLevelDTO objects (empty on error)
	 */
	public List<ServerMetricsUserLevelDTO> transformToServerMetricsUserLevel(
			Object loadtestResult,
			String testId) {

		try {
			// If the argument is not a LoadtestResult, the cast throws and the outer catch returns
			// an empty list.
			LoadtestResult result = (LoadtestResult) loadtestResult;
			LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(result);

			// Get servers list using the API method
			List<ServerAnalysisFacade> servers =
				analysisFacade.getServers();

			if (servers == null || servers.isEmpty()) {
				LOGGER.info("[transformToServerMetricsUserLevel] No servers found for test: " + testId);
				return new ArrayList<>();
			}

			LOGGER.info(String.format(
				"[transformToServerMetricsUserLevel] Found %d servers for test: %s",
				servers.size(), testId));

			List<ServerMetricsUserLevelDTO> serverMetricsList = new ArrayList<>();

			// Process each server
			for (ServerAnalysisFacade server : servers) {
				// The catch here covers one server at a time. A server that fails is left out of
				// the result, and the remaining servers are still processed.
				try {
					// Get the user-level metric set from this server
					MetricSetDefinition setDef =
						server.getUserlevelSetDefinition();
					IMetricSet metricSet =
						server.getUserlevelMetricSet();

					if (metricSet == null || setDef == null) {
						LOGGER.warning("[transformToServerMetricsUserLevel] Null user-level metric set for server: " + server.getName());
						continue;
					}

					// Split the facade name at the first "@" into server name and host
					String facadeName = server.getName();
					String serverName = facadeName;
					String hostname = facadeName;

					if (facadeName != null && facadeName.contains("@")) {
						// The limit of 2 splits only at the first "@". For example, "web@host@x"
						// gives the name "web" and the host "host@x". Without an "@", name and
						// host are both the full facade name.
						String[] parts = facadeName.split("@", 2);
						serverName = parts[0];   // Part before @
						hostname = parts[1];     // Part after @
					}

					// Create ServerMetricsUserLevelDTO
					ServerMetricsUserLevelDTO serverDTO = new ServerMetricsUserLevelDTO(serverName, hostname);

					// The last column holds the user level; all columns before it are metrics
					int numColumns = setDef.getNumberDefinitions();
					// The last column is taken as the user level, and every earlier column as a
					// metric.
					int userLevelIndex = numColumns - 1;

					// Map metric column names to camelCase keys
					Map<String, Integer> metricIndexMap = new HashMap<>();
					for (int i = 0; i < numColumns - 1; i++) {
						MetricDefinition colDef = setDef.getDefinition(i);
						String metricName = colDef.getName();

						String metricKey = convertMetricNameToKey(metricName);
						// Columns whose names map to the same key overwrite each other here. Only
						// the highest such column index is read.
						metricIndexMap.put(metricKey, i);
					}

					// Group values by metric key AND user level
					// This collects all UserLevelValueDTO items for each metric
					Map<String, List<UserLevelValueDTO>> metricGroups = new HashMap<>();

					int numSamples = metricSet.getNumberSamples();

					for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx++) {
						ISample sample = metricSet.getSample(sampleIdx);

						// Extract user level from the last column of this sample
						Object userLevelObj = sample.getMetric(userLevelIndex);
						int userLevel = extractUserLevel(userLevelObj);

						// A zero level covers null, unrecognised types, and UserLevel objects with
						// a null value. Rows with it are left out of every metric list.
						if (userLevel == 0) {
							continue; // Skip if no valid user level
						}

						// Extract each metric value for this sample
						for (Map.Entry<String, Integer> entry : metricIndexMap.entrySet()) {
							String metricKey = entry.getKey();
							int metricIndex = entry.getValue();

							Object metricValue = sample.getMetric(metricIndex);
							double value = convertMetricToDouble(metricValue);

							// Create key with "UserLevels" suffix
							// e.g., "cpu" -> "cpuUserLevels", "bandwidthIn" -> "bandwidthInUserLevels"
							String apiKey = metricKey + "UserLevels";

							// Add to the appropriate metric group
							metricGroups.computeIfAbsent(apiKey, k -> new ArrayList<>())
								.add(new UserLevelValueDTO(userLevel, value));
						}
					}

					// Now add all the metric groups to the DTO using addMetric()
					for (Map.Entry<String, List<UserLevelValueDTO>> entry : metricGroups.entrySet()) {
						serverDTO.addMetric(entry.getKey(), entry.getValue());
					}

					// Add to result list
					serverMetricsList.add(serverDTO);

					LOGGER.info(String.format(
						"[transformToServerMetricsUserLevel] Extracted server: name=%s, host=%s, %d metric types, %d user levels",
						serverName, hostname, metricGroups.size(), numSamples));

				} catch (Exception e) {
					LOGGER.warning("[transformToServerMetricsUserLevel] Error processing server: " + e.getMessage());
					e.printStackTrace();
				}
			}

			LOGGER.info(String.format(
				"[transformToServerMetricsUserLevel] Completed for test %s: extracted %d servers with user-level metrics",
				testId, serverMetricsList.size()));

			return serverMetricsList;

		} catch (Exception e) {
			LOGGER.severe("[transformToServerMetricsUserLevel] Error: " + e.getMessage());
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Extract user level value from Object (UserLevel object or Number).
	 */
	private int extractUserLevel(Object userLevelObj) {
		if (userLevelObj == null) {
			return 0;
		}

		// Handle UserLevel object type (may contain null value)
		if (userLevelObj instanceof UserLevel) {
			UserLevel userLevel =
				(UserLevel) userLevelObj;
			Number valueNum = userLevel.getValue();
			// A UserLevel with a null value maps to 0, which callers treat as "no level".
			return (valueNum != null) ? valueNum.intValue() : 0;
		}

		// Handle plain Number type
		if (userLevelObj instanceof Number) {
			return ((Number) userLevelObj).intValue();
		}

		return 0;
	}

	/**
	 * Find ServerMetricAnalysisFacade by metric name.
	 */
	private ServerMetricAnalysisFacade findServerMetric(
			List<ServerMetricAnalysisFacade> metrics,
			String metricName) {

		for (ServerMetricAnalysisFacade metric : metrics) {
			// Names must match exactly, including case. The first match wins, and null is returned
			// when nothing matches.
			if (metric.getMetricDef().getName().equals(metricName)) {
				return metric;
			}
		}
		return null;
	}

	/**
	 * Process a user-level metric set (one row per user level) and add to server map.
	 *
	 * METRIC SET STRUCTURE:
	 * - Each sample represents one user level
	 * - All columns before the last one: one column per server, named after the server
	 * - Last column: User-Level (the user level value for this sample)
	 *
	 * @param metricSet User-level metric set
	 * @param setDef Metric set definition
	 * @param serverMap Map of server name -> ServerMetricsUserLevelDTO to populate
	 * @param metricType metric type, used as prefix of the "UserLevels" key
	 * @param testId Test ID
	 */
	private void processUserLevelMetricSet(
			IMetricSet metricSet,
			MetricSetDefinition setDef,
			Map<String, ServerMetricsUserLevelDTO> serverMap,
			String metricType,
			String testId) {

		try {
			// Get number of columns
			int numColumns = setDef.getNumberDefinitions();

			// Get number of samples (rows) - each sample is one user level
			int numSamples = metricSet.getNumberSamples();

			LOGGER.info(String.format(
				"[processUserLevelMetricSet] Processing %s: %d columns, %d samples (user levels)",
				metricType, numColumns, numSamples));

			// Get user level from LAST column (User-Level column)
			int userLevelIndex = numColumns - 1;

			// Extract server names from all columns before the user level column
			// Server names are in the column headers, not in the data
			List<String> serverNames = new ArrayList<>();
			List<Integer> serverColumnIndexes = new ArrayList<>();

			// Here every column before the last is a server, and the header name is used as the
			// server name. The column index is kept in parallel with the name.
			for (int colIdx = 0; colIdx < numColumns - 1; colIdx++) {
				// Get the column definition which contains the server name
				MetricDefinition colDef = setDef.getDefinition(colIdx);
				String serverName = colDef.getName();

				serverNames.add(serverName);
				serverColumnIndexes.add(colIdx);
			}

			LOGGER.info(String.format(
				"[processUserLevelMetricSet] Found %d servers: %s",
				serverNames.size(), serverNames));

			// Process each sample (each row = one user level)
			List<ISample> samples = metricSet.getSampleList();

			for (ISample sample : samples) {
				// Get user level for this sample
				Object userLevelObj = sample.getMetric(userLevelIndex);
				int userLevel = 0;

				if (userLevelObj instanceof UserLevel) {
					UserLevel level =
						(UserLevel) userLevelObj;
					userLevel = level.getValue().intValue();
				}

				if (userLevel == 0) {
					LOGGER.warning("[processUserLevelMetricSet] Could not extract user level from sample");
					continue;
				}

				// Extract metric values for each server column
				for (int i = 0; i < serverNames.size(); i++) {
					String serverName = serverNames.get(i);
					int columnIndex = serverColumnIndexes.get(i);

					// Get value for this server column
					Object metricValue = sample.getMetric(columnIndex);
					double value = convertMetricToDouble(metricValue);

					// Get or create ServerMetricsUserLevelDTO for this server
					ServerMetricsUserLevelDTO serverMetrics = serverMap.get(serverName);
					if (serverMetrics == null) {
						// The column header holds only one name, so it fills both the server name
						// and the host.
						serverMetrics = new ServerMetricsUserLevelDTO(serverName, serverName);
						serverMap.put(serverName, serverMetrics);
					}

					// Add this value to the appropriate user-level array
					UserLevelValueDTO userLevelValue = new UserLevelValueDTO(userLevel, value);
					// Key is the metricType with a "UserLevels" suffix
					String metricKey = metricType + "UserLevels";
					// The value is appended to the list returned by getMetric. A new list is
					// registered with addMetric first and then filled, so later rows for the same
					// server keep appending to it.
					List<UserLevelValueDTO> userLevelList = serverMetrics.getMetric(metricKey);
					if (userLevelList == null) {
						userLevelList = new ArrayList<>();
						serverMetrics.addMetric(metricKey, userLevelList);
					}
					userLevelList.add(userLevelValue);
				}
			}

		} catch (Exception e) {
			LOGGER.warning("[processUserLevelMetricSet] Error processing " + metricType + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Map server-side metric names to camelCase keys.
	 *
	 * @param metricName Server metric name (e.g., "CPU %", "OS Memory %", "Bandwidth Out", "Steal %")
	 * @return camelCase key (e.g., "cpu", "memory", "network", "steal")
	 */
	private String convertMetricNameToKey(String metricName) {
		if (metricName == null || metricName.trim().isEmpty()) {
			return "unknown";
		}

		// Primary server-side metrics
		switch (metricName) {
			case "CPU %":
				return "cpu";
			case "OS Memory %":
				return "memory";
			case "Bandwidth Out":
				return "network";
			case "Bandwidth In":
				return "bandwidthIn";
			case "Steal %":
				return "steal";
			default:
				// Fallback: camelCase transformation for any unmapped metrics
				// Remove % symbols, rate and unit suffixes
				String cleaned = metricName
					.replace("%", "")
					.replace("/sec", "")
					.replace("/Sec", "")
					.replace("(ms)", "")
					.replace("I/O", "Io")
					.trim();

				// Split by spaces
				String[] words = cleaned.split("\\s+");
				StringBuilder result = new StringBuilder();

				for (int i = 0; i < words.length; i++) {
					String word = words[i].trim();
					// The cleaned string is trimmed, so an empty word only appears when nothing is
					// left. A name such as "%" then gives an empty key.
					if (word.isEmpty()) continue;

					if (i == 0) {
						// First word: lowercase
						result.append(word.substring(0, 1).toLowerCase());
						if (word.length() > 1) result.append(word.substring(1));
					} else {
						// Subsequent words: capitalize first letter
						result.append(word.substring(0, 1).toUpperCase());
						if (word.length() > 1) result.append(word.substring(1));
					}
				}

				return result.toString();
		}
	}

	/**
	 * Extract user-level performance data from a PageStepAnalysisFacade.
	 *
	 * This method extracts raw USER_LEVEL and AVG_DUR metrics from the page's
	 * user-level metric set.
	 * Similar to how cpuUserLevels are extracted for server metrics.
	 *
	 * RAW DATA EXTRACTION:
	 * Accesses the actual metric rows from page.getUserLevelMetricSet() like server metrics do,
	 * not the summary facades which only have peak values.
	 *
	 * @param page PageStepAnalysisFacade containing user-level metric data
	 * @return List of UserLevelDataPoint DTOs (empty list if no data available)
	 */
	private List<UserLevelDataPointDTO> extractUserLevelData(PageStepAnalysisFacade page) {
		List<UserLevelDataPointDTO> dataPoints = new ArrayList<>();

		try {
			// Get the user-level metric set (same approach as server metrics)
			IMetricSet userLevelMetricSet =
				page.getUserLevelMetricSet();

			if (userLevelMetricSet == null) {
				LOGGER.warning("[extractUserLevelData] No user-level metric set for page: " + page.getName());
				return dataPoints;
			}

			// Get the metric set definition to find column indexes
			MetricSetDefinition setDef =
				page.getUserLevelMetricSetDefinition();

			if (setDef == null) {
				LOGGER.warning("[extractUserLevelData] No metric set definition for page: " + page.getName());
				return dataPoints;
			}

			// Find USER_LEVEL and AVG_DUR column indexes
			int userLevelIndex = setDef.findDefinitionIndex(
				PredefinedMetricDefinition.USER_LEVEL);
			int avgDurIndex = setDef.findDefinitionIndex(
				PredefinedMetricDefinition.AVG_DUR);

			if (userLevelIndex < 0 || avgDurIndex < 0) {
				LOGGER.warning(String.format(
					"[extractUserLevelData] Missing metrics for page %s: USER_LEVEL=%d, AVG_DUR=%d",
					page.getName(), userLevelIndex, avgDurIndex));
				return dataPoints;
			}

			// Extract data from each sample (same pattern as server metrics)
			int numSamples = userLevelMetricSet.getNumberSamples();

			for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx++) {
				ISample sample =
					userLevelMetricSet.getSample(sampleIdx);

				// Extract user level and avg duration from this sample
				Object userLevelObj = sample.getMetric(userLevelIndex);
				Object avgDurObj = sample.getMetric(avgDurIndex);

				if (userLevelObj != null && avgDurObj != null) {
					// The cast assumes the USER_LEVEL column holds UserLevel objects. Any other
					// type throws, and the catch below returns the points collected so far.
					int userLevel = ((UserLevel) userLevelObj).getValue().intValue();

					// Convert milliseconds to seconds
					double avgDurMs = ((Number) avgDurObj).doubleValue();
					// For example, 2,500 ms becomes 2.5 s.
					double avgDurSec = avgDurMs / 1000.0;

					UserLevelDataPointDTO dataPoint = new UserLevelDataPointDTO(userLevel, avgDurSec);
					dataPoints.add(dataPoint);
				} else {
					LOGGER.warning(String.format(
						"[extractUserLevelData] Null metric value in sample %d", sampleIdx));
				}
			}

			LOGGER.info(String.format(
				"[extractUserLevelData] Extracted %d user-level data points for page: %s",
				dataPoints.size(), page.getName()));

		} catch (Exception e) {
			LOGGER.warning("[extractUserLevelData] Error extracting user-level data for page " +
			               page.getName() + ": " + e.getMessage());
			e.printStackTrace();
		}

		return dataPoints;
	}

	/**
	 * Transform LoadtestResult slowest pages data into PagePerformanceDTO format.
	 *
	 * DATA SOURCE:
	 * Uses LoadtestAnalysisFacade.getPeakPageAnalysisByUsers() to retrieve peak page analysis,
	 * which contains the slowest pages across all user levels.
	 *
	 * @param loadtestResult Full LoadtestResult object
	 * @return SlowestPagesResponseDTO with user levels and pages (or null if no analysis or on error)
	 */
	public SlowestPagesResponseDTO transformSlowestPagesData(Object loadtestResult) {
		try {
			LoadtestResult result = (LoadtestResult) loadtestResult;
			LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(result);

			// Get peak page analysis by AVG_DUR
			PeakPageAnalysisFacade peakPageAnalysis = analysisFacade.getPeakPageAnalysisByUsers(
				PredefinedMetricDefinition.AVG_DUR);

			// A missing analysis returns null, while an analysis with no pages returns an empty
			// response. Callers can tell the two apart.
			if (peakPageAnalysis == null) {
				LOGGER.warning("[transformSlowestPagesData] No peak page analysis available");
				return null;
			}

			// Get page list from peak page analysis
			List<PeakPageAnalysisItem> pageItems = peakPageAnalysis.getPageList();

			if (pageItems == null || pageItems.isEmpty()) {
				LOGGER.warning("[transformSlowestPagesData] No pages in peak page analysis");
				return new SlowestPagesResponseDTO(new ArrayList<>(), new ArrayList<>());
			}

			// Transform to PagePerformanceDTO list
			List<PagePerformanceDTO> pages = new ArrayList<>();
			List<Integer> userLevels = null;

			// Loop through each page and extract both summary and user-level data
			for (PeakPageAnalysisItem item : pageItems) {
				PageStepAnalysisFacade page = item.getPage();

				if (page == null) {
					LOGGER.warning("[transformSlowestPagesData] Null page facade in analysis item");
					continue;
				}

				// Extract user-level data from the page's user-level metric set
				// Returns actual measured data when available, empty list otherwise
				List<UserLevelDataPointDTO> userLevelData = extractUserLevelData(page);

				// Use user levels from the first page that has user-level data
				if (userLevels == null && !userLevelData.isEmpty()) {
					userLevels = userLevelData.stream()
						.map(UserLevelDataPointDTO::getUserLevel)
						.collect(java.util.stream.Collectors.toList());
					LOGGER.info("[transformSlowestPagesData] Extracted user levels: " + userLevels);
				}

				PagePerformanceDTO pageDTO = new PagePerformanceDTO();

				// Extract test case from PeakPageAnalysisItem (not from PageStepAnalysisFacade)
				if (item.getTestcase() != null) {
					pageDTO.setTestcase(item.getTestcase().getName());
					LOGGER.info("[transformSlowestPagesData] Setting testcase for page '" + page.getName() + "' to: '" + item.getTestcase().getName() + "'");
				} else {
					pageDTO.setTestcase("Unknown");
					LOGGER.warning("[transformSlowestPagesData] Testcase is null for page '" + page.getName() + "', setting to 'Unknown'");
				}

				pageDTO.setPageName(page.getName());
				pageDTO.setColor(page.getColor());

				// Peak average duration (convert milliseconds to seconds)
				pageDTO.setPeakAvgDur(page.getPeakAvgDurationValue() / 1000.0);

				// Peak users
				pageDTO.setPeakUsers(page.getUsersValueAtPeakAvgDuration());

				// Peak time in milliseconds, formatted as HH:mm:ss
				long peakTimeMs = page.getTimeValueAtPeakAvgDuration();

				// Convert to HH:mm:ss format
				long totalSeconds = peakTimeMs / 1000;
				long hours = totalSeconds / 3600;
				long minutes = (totalSeconds % 3600) / 60;
				long seconds = totalSeconds % 60;
				String formattedTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
				pageDTO.setPeakTime(formattedTime);

				// Baseline duration (convert milliseconds to seconds)
				pageDTO.setBaseDur(page.getBaselineDurationValue() / 1000.0);

				// Set raw user-level data points (same pattern as cpuUserLevels, memoryUserLevels, etc.)
				pageDTO.setUserLevelData(userLevelData);

				// URL when the page is a PageAnalysisFacade
				if (page instanceof PageAnalysisFacade) {
					pageDTO.setUrl(((PageAnalysisFacade) page).getUrl());
				} else {
					pageDTO.setUrl(null);
				}

				pages.add(pageDTO);
			}

			// If no user levels were extracted, use empty list
			if (userLevels == null) {
				userLevels = new ArrayList<>();
			}

			LOGGER.info(String.format(
				"[transformSlowestPagesData] Transformed %d pages with %d user levels",
				pages.size(), userLevels.size()));

			// Return response DTO with user levels and pages
			return new SlowestPagesResponseDTO(userLevels, pages);

		} catch (Exception e) {
			LOGGER.warning("[transformSlowestPagesData] Error transforming slowest pages data: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Transform loadtest result to slowest transactions data.
     * Finds the top 10 transactions across all profile entries and pages, sorted by the requested metric.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @param sortBy Sort metric ("avg_dur", "cumulative", "cumulative_bytes")
     * @return SlowestTransactionsResponseDTO with top 10 transactions
     */
    public SlowestTransactionsResponseDTO transformSlowestTransactionsData(
            Object loadtestResult, String sortBy) {

        // The result is capped at this many rows after sorting, so the sort key decides which
        // transactions survive; each row also takes one colour from COLORS by its position.
        final int MAX_TRANSACTIONS = 10; // Always return top 10 transactions

        // One colour per row position; with MAX_TRANSACTIONS at 10 every row gets a distinct
        // colour, and the modulo below only wraps if the cap is raised.
        final String[] COLORS = {
            "#3b82f6", "#22c55e", "#f59e0b", "#8b5cf6", "#ef4444",
            "#06b6d4", "#eab308", "#ec4899", "#14b8a6", "#f97316"
        };

        // Any exception, including a failed cast of loadtestResult, is logged and turned into an
        // empty response rather than propagated, unlike the other transform methods which rethrow.
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = createSlowestTxnAnalysisFacade(result);

            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            if (entries == null || entries.isEmpty()) {
                LOGGER.warning("[transformSlowestTransactionsData] No profile entries found");
                return new SlowestTransactionsResponseDTO(new ArrayList<>(), new ArrayList<>(), sortBy);
            }

            // Collect all transactions from all profile entries and pages,
            // grouped by TxnUrl and merged across entries.
            Map<String, TxnHolder> holdersByUrl = new LinkedHashMap<>();

            for (ProfileEntryAnalysisFacade entry : entries) {
                String entryName = entry.getName();
                List<PageStepAnalysisFacade> pages = entry.getPages();
                if (pages == null) continue;

                for (PageStepAnalysisFacade page : pages) {
                    if (!(page instanceof PageAnalysisFacade)) continue;
                    PageAnalysisFacade pageAnalysis = (PageAnalysisFacade) page;

                    List<TransactionAnalysisFacade> txns = pageAnalysis.getTransactions();
                    if (txns == null) continue;

                    for (TransactionAnalysisFacade txn : txns) {
                        if (txn.getMetricSet() == null) continue;

                        // Get average duration (peak across time-series, stored in ms)
                        Number maxAvgDurNum = txn.computeMetricMaximum(PredefinedMetricDefinition.AVG_DUR);
                        double maxAvgDurMs = (maxAvgDurNum != null) ? maxAvgDurNum.doubleValue() : 0.0;
                        // Transactions whose peak average duration is missing, zero or negative
                        // are dropped entirely, so they never appear even when sorting by
                        // cumulative bytes.
                        if (maxAvgDurMs <= 0) continue;

                        // Compute cumulative metrics (in ms)
                        int avgDurIdx = txn.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                        int completionsIdx = txn.getSetDefinition()
                                .findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
                        // When no COMPLETIONS metric is defined, REPEATS stands in as the weight
                        // for the cumulative totals.
                        if (completionsIdx < 0) {
                            completionsIdx = txn.getSetDefinition()
                                    .findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
                        }
                        int sizeAvgIdx = txn.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);

                        double cumulativeMs = 0.0;
                        long totalCompletions = 0;
                        long cumulativeBytes = 0;

                        // Cumulative duration and completion count stay at zero unless both the
                        // duration and the weight metric exist; such holders still take part and
                        // sort last under "cumulative".
                        if (avgDurIdx >= 0 && completionsIdx >= 0) {
                            cumulativeMs = txn.computeMetricTotal(avgDurIdx, completionsIdx);
                            totalCompletions = txn.computeMetricSummation(completionsIdx).longValue();
                        }
                        if (sizeAvgIdx >= 0 && completionsIdx >= 0) {
                            // The byte total is truncated toward zero by the cast to long.
                            cumulativeBytes = (long) txn.computeMetricTotal(sizeAvgIdx, completionsIdx);
                        }

                        // URL+Name merge key: TxnUrl (strip query params), fallback to TxnName
                        String rawUrl = txn.getUrl();
                        // A blank URL falls back to the transaction name; if both are blank the
                        // transaction is skipped.
                        if (rawUrl == null || rawUrl.trim().isEmpty()) {
                            rawUrl = txn.getName();
                        }
                        if (rawUrl == null || rawUrl.trim().isEmpty()) continue;

                        // Strip everything from ? onwards for merge key
                        int qmark = rawUrl.indexOf('?');
                        // Dropping the query string makes "/a?x=1" and "/a?x=2" share the merge
                        // key "/a", so their totals are combined into one row.
                        String url = qmark >= 0 ? rawUrl.substring(0, qmark) : rawUrl;

                        // The same key can recur across pages and profile entries; later
                        // occurrences are merged into the first holder, which keeps its insertion
                        // position in the LinkedHashMap.
                        TxnHolder existing = holdersByUrl.get(url);
                        if (existing == null) {
                            holdersByUrl.put(url, new TxnHolder(
                                    txn, url, entryName, maxAvgDurMs,
                                    cumulativeMs, totalCompletions, cumulativeBytes));
                        } else {
                            existing.merge(txn, entryName, maxAvgDurMs,
                                    cumulativeMs, totalCompletions, cumulativeBytes);
                        }
                    }
                }
            }

            // Reached when every transaction lacked a metric set, a positive duration, or a usable
            // URL or name.
            if (holdersByUrl.isEmpty()) {
                LOGGER.warning("[transformSlowestTransactionsData] No transactions found with duration data");
                return new SlowestTransactionsResponseDTO(new ArrayList<>(), new ArrayList<>(), sortBy);
            }

            // Sort by requested metric
            List<TxnHolder> holders = new ArrayList<>(holdersByUrl.values());

            Comparator<TxnHolder> comparator;
            // Any sortBy value other than the two named ones, including null, falls through to
            // sorting by peak average duration; all three orders are descending.
            if ("cumulative_bytes".equals(sortBy)) {
                comparator = Comparator.<TxnHolder>comparingLong(h -> h.cumulativeBytes).reversed();
            } else if ("cumulative".equals(sortBy)) {
                comparator = Comparator.<TxnHolder>comparingDouble(h -> h.cumulativeMs).reversed();
            } else {
                comparator = Comparator.<TxnHolder>comparingDouble(h -> h.maxAvgDurMs).reversed();
            }
            // List.sort is stable, so holders with equal keys keep the order in which their URLs
            // were first seen.
            holders.sort(comparator);

            // Take top N
            List<TxnHolder> topHolders = holders.subList(0, Math.min(MAX_TRANSACTIONS, holders.size()));

            // Convert to DTOs
            List<TransactionPerformanceDTO> transactions = new ArrayList<>();
            List<Integer> userLevels = null;

            for (int i = 0; i < topHolders.size(); i++) {
                TxnHolder h = topHolders.get(i);

                // Merge time-series from all entries: aggregate by userLevel (max)
                Map<Integer, Double> aggregated = new LinkedHashMap<>();
                for (TransactionAnalysisFacade txn : h.allTxns) {
                    List<UserLevelDataPointDTO> pts = extractTransactionUserLevelData(txn);
                    for (UserLevelDataPointDTO pt : pts) {
                        // When several merged transactions report the same user level, the larger
                        // average duration wins, giving the worst case per level.
                        aggregated.merge(pt.getUserLevel(), pt.getAvgDur(), Math::max);
                    }
                }

                List<Integer> sortedLevels = new ArrayList<>(aggregated.keySet());
                // Data points are emitted in ascending user-level order regardless of the order
                // the transactions reported them.
                Collections.sort(sortedLevels);

                List<UserLevelDataPointDTO> userLevelData = new ArrayList<>();
                for (Integer ul : sortedLevels) {
                    userLevelData.add(new UserLevelDataPointDTO(ul, aggregated.get(ul)));
                }

                // Capture user levels from first transaction with data
                if (userLevels == null && !userLevelData.isEmpty()) {
                    userLevels = sortedLevels;
                }

                // The peak is taken from the merged series when one exists, otherwise from the
                // stored millisecond peak converted to seconds, for example 2500 ms becomes 2.5.
                double maxAvgDurSec = userLevelData.isEmpty()
                        ? h.maxAvgDurMs / 1000.0
                        : userLevelData.stream()
                                .mapToDouble(UserLevelDataPointDTO::getAvgDur)
                                .max()
                                .orElse(h.maxAvgDurMs / 1000.0);

                // Build display strings for multi-entry scenarios
                int distinctEntryCount = h.distinctEntries.size();
                // A holder seen in one profile entry shows that entry's name; seen in three it
                // shows "3 test cases".
                String testcaseDisplay = distinctEntryCount > 1
                        ? distinctEntryCount + " test cases"
                        : h.distinctEntries.iterator().next();

                Set<String> distinctPages = new LinkedHashSet<>();
                for (TransactionAnalysisFacade t : h.allTxns) {
                    String p = t.getPage();
                    if (p != null && !p.isEmpty()) distinctPages.add(p);
                }
                // No named page gives "-", one gives its name, and more give a count such as "2
                // pages".
                String pageDisplay = distinctPages.isEmpty() ? "-"
                        : distinctPages.size() == 1 ? distinctPages.iterator().next()
                        : distinctPages.size() + " pages";

                TransactionPerformanceDTO dto = new TransactionPerformanceDTO(
                        testcaseDisplay,
                        pageDisplay,
                        h.url,  // transactionId = URL (merge key)
                        h.url,  // transactionLabel = URL string
                        COLORS[i % COLORS.length],
                        maxAvgDurSec,
                        h.cumulativeMs / 1000.0,  // cumulativeMs → cumulativeSeconds
                        h.totalCompletions,
                        h.cumulativeBytes,
                        userLevelData
                );

                transactions.add(dto);
            }

            // If no user levels found, use empty list
            if (userLevels == null) {
                userLevels = new ArrayList<>();
            }

            LOGGER.info(String.format(
                    "[transformSlowestTransactionsData] Transformed %d transactions (sortBy=%s), %d user levels",
                    transactions.size(), sortBy, userLevels.size()));

            return new SlowestTransactionsResponseDTO(userLevels, transactions, sortBy);

        } catch (Exception e) {
            LOGGER.warning("[transformSlowestTransactionsData] Error: " + e.getMessage());
            e.printStackTrace();
            return new SlowestTransactionsResponseDTO(new ArrayList<>(), new ArrayList<>(), sortBy);
        }
    }


    /**
     * Transform errors to error summary for UI visualization.
     * Aggregates errors by description and counts total errors.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @param testId The test identifier
     * @return List of error summaries sorted by count descending
     * @throws RuntimeException if transformation fails
     */
    public List<ErrorSummaryDTO> transformToErrorSummary(Object loadtestResult, String testId) {
        try {
            // Create LoadtestAnalysisFacade to access errors
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            // Count errors by description
            // Use descriptions as-is
            Map<String, Integer> errorCounts = new LinkedHashMap<>();
            List<ErrorModel> errorModels = analysis.getErrors();
            // Duplicate descriptions are summed, and the map keeps first-seen order for ties in
            // the sort below.
            for (ErrorModel error : errorModels) {
                String desc = error.getDescription();
                int currentCount = errorCounts.getOrDefault(desc, 0);
                errorCounts.put(desc, currentCount + error.getCount());
            }

            // Sort errors by count descending
            List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(errorCounts.entrySet());
            // The comparator reverses the natural order for a descending sort by count; equal
            // counts keep first-seen order because the sort is stable.
            sortedEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));

            // Calculate total error count
            int totalErrors = 0;
            for (Map.Entry<String, Integer> entry : sortedEntries) {
                totalErrors += entry.getValue();
            }

            // Build ErrorSummaryDTO list with percentages
            List<ErrorSummaryDTO> errorSummaries = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : sortedEntries) {
                String errorDescription = entry.getKey();
                int count = entry.getValue();

                // Calculate percentage of total errors
                double percentage = totalErrors > 0 ? (double) count / totalErrors * 100.0 : 0.0;

                errorSummaries.add(new ErrorSummaryDTO(errorDescription, count, percentage));
            }

            LOGGER.info(String.format("[transformToErrorSummary] Transformed %d error types, total errors: %d",
                    errorSummaries.size(), totalErrors));

            return errorSummaries;

        } catch (Exception e) {
            LOGGER.severe("[transformToErrorSummary] Failed to transform error summary: " + e.getMessage());
            e.printStackTrace();
            // Failures are rethrown wrapped, so callers must handle the exception rather than
            // receive an empty list.
            throw new RuntimeException("Error summary transformation failed", e);
        }
    }

    /**
     * Transform loadtest result to list of test cases for UI display.
     * Converts each ProfileEntry from the analysis library into a TestCaseDTO.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @return List of TestCaseDTO representing test cases (profile entries)
     * @throws RuntimeException if transformation fails
     */
    public List<TestCaseDTO> transformTestCases(Object loadtestResult) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            List<TestCaseDTO> testCases = new ArrayList<>();

            // Get profile entries from the analysis
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            if (entries == null || entries.isEmpty()) {
                LOGGER.warning("[transformTestCases] No profile entries found");
                return testCases;
            }

            // Transform each profile entry into a test case
            for (ProfileEntryAnalysisFacade entry : entries) {
                // Extract basic metadata
                String testcaseName = entry.getName();
                List<PageStepAnalysisFacade> pages = entry.getPages();
                // A null page list counts as zero pages, which also makes the test case average
                // zero below.
                int pageCount = pages != null ? pages.size() : 0;

                // Calculate transaction count across all pages
                int transactionCount = 0;
                int errorCount = 0;
                double totalDuration = 0.0;
                List<PageSummaryDTO> pageSummaries = new ArrayList<>();

                if (pages != null) {
                    for (PageStepAnalysisFacade page : pages) {
                        String pageName = page.getName();

                        // URL and transaction count, available for PageAnalysisFacade pages
                        String url = null;
                        // Pages that are not PageAnalysisFacade keep a null URL and zero counts
                        // but still contribute their duration and appear in the summary.
                        int pageTransactionCount = 0;
                        int pageErrorCount = 0;

                        // Track successes/failures
                        int pageSuccesses = 0;
                        int pageFailures = 0;

                        // Try to cast to PageAnalysisFacade to get detailed metrics
                        if (page instanceof PageAnalysisFacade) {
                            PageAnalysisFacade pageFacade = (PageAnalysisFacade) page;
                            url = pageFacade.getUrl();

                            // Get transactions and their metrics
                            List<TransactionAnalysisFacade> transactions = pageFacade.getTransactions();
                            if (transactions != null) {
                                pageTransactionCount = transactions.size();
                                // Every listed transaction is counted, including ones whose
                                // success or failure lookups fail below.
                                transactionCount += pageTransactionCount;

                                // Count successes and failures from transactions
                                for (TransactionAnalysisFacade txn : transactions) {
                                    // Each lookup is guarded on its own so a failing success count
                                    // does not stop the failure count, and negative values are
                                    // ignored.
                                    try {
                                        long successes = txn.getSuccessesValue();
                                        if (successes >= 0) {
                                            // The narrowing cast truncates counts above the int
                                            // range.
                                            pageSuccesses += (int) successes;
                                        }
                                    } catch (Exception e) {
                                        // If getting successes fails, continue
                                    }

                                    try {
                                        long failures = txn.getFailuresValue();
                                        if (failures >= 0) {
                                            pageFailures += (int) failures;
                                            // Failures are counted twice on purpose: once toward
                                            // the failure rate and once as the page's error count,
                                            // which also feeds the test case total.
                                            pageErrorCount += (int) failures;
                                        }
                                    } catch (Exception e) {
                                        // If getting failures fails, continue
                                    }
                                }
                            }
                        }

                        errorCount += pageErrorCount;

                        // Get page average duration and convert to seconds
                        double avgDur = page.getPeakAvgDurationValue() / 1000.0;
                        totalDuration += avgDur;

                        // Calculate failure rate
                        int totalAttempts = pageSuccesses + pageFailures;
                        // For example 3 failures and 1 success gives 75.0; a page with no attempts
                        // reports 0.0.
                        double failureRate = totalAttempts > 0
                                ? (double) pageFailures / totalAttempts * 100.0
                                : 0.0;

                        // Create PageSummaryDTO with URL and metrics
                        PageSummaryDTO pageSummary = new PageSummaryDTO(
                                pageName,
                                url,
                                pageTransactionCount,
                                avgDur,
                                pageErrorCount);
                        pageSummary.setSuccesses(pageSuccesses);
                        pageSummary.setFailures(pageFailures);
                        pageSummary.setFailureRate(failureRate);

                        pageSummaries.add(pageSummary);
                    }
                }

                // Calculate testcase average duration
                double testcaseAvgDur = pageCount > 0 ? totalDuration / pageCount : 0.0;

                // Create TestCaseDTO
                TestCaseDTO testCase = new TestCaseDTO(
                        testcaseName,
                        pageCount,
                        transactionCount,
                        testcaseAvgDur,
                        errorCount,
                        pageSummaries);

                testCases.add(testCase);
            }

            LOGGER.info(String.format("[transformTestCases] Transformed %d test cases",
                    testCases.size()));

            return testCases;

        } catch (Exception e) {
            LOGGER.severe("[transformTestCases] Failed to transform test cases: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Test cases transformation failed", e);
        }
    }

    /**
     * Transform loadtest result to explorer tree data structure.
     * Combines test cases with metadata and user level information.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @return ExplorerTreeResponseDTO with complete explorer tree data
     * @throws RuntimeException if transformation fails
     */
    public ExplorerTreeResponseDTO transformExplorerTree(Object loadtestResult) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            // The facade is built but not used; its construction still runs before
            // transformTestCases.
            new LoadtestAnalysisFacade(result);

            // Transform test cases
            List<TestCaseDTO> testCases = transformTestCases(loadtestResult);

            // Calculate metadata
            int testCaseCount = testCases.size();
            int totalPageCount = 0;
            int totalTransactionCount = 0;

            for (TestCaseDTO testCase : testCases) {
                totalPageCount += testCase.getPageCount();
                totalTransactionCount += testCase.getTransactionCount();
            }

            // Extract user levels from the test plan
            // For explorer tree, we use all available user levels from the test plan
            List<UserLevel> userLevelObjects = extractUserLevelsFromTestPlan(result);

            // Convert UserLevel objects to Integer list for DTO
            List<Integer> userLevels = new ArrayList<>();
            for (UserLevel level : userLevelObjects) {
                // intValue truncates any fractional or out-of-range user level value.
                userLevels.add(level.getValue().intValue());
            }

            // Build ExplorerTreeResponseDTO
            ExplorerTreeResponseDTO response = new ExplorerTreeResponseDTO(
                    testCases,
                    testCaseCount,
                    totalPageCount,
                    totalTransactionCount,
                    userLevels);

            LOGGER.info(String.format(
                    "[transformExplorerTree] Transformed explorer tree: %d test cases, %d pages, %d transactions",
                    testCaseCount, totalPageCount, totalTransactionCount));

            return response;

        } catch (Exception e) {
            LOGGER.severe("[transformExplorerTree] Failed to transform explorer tree: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Explorer tree transformation failed", e);
        }
    }

    /**
     * Transform page transaction data for a given page.
     *
     * @param loadtestResult The parsed loadtest result
     * @param testcaseName   The testcase name
     * @param pageName       The page name
     * @return PageTransactionsResponseDTO or null if not found
     */
    public PageTransactionsResponseDTO transformPageTransactions(
            Object loadtestResult,
            String testcaseName,
            String pageName) {

        try {
            // Any object that is not a LoadtestResult throws ClassCastException here, which the
            // outer catch wraps in a RuntimeException, so callers see an exception instead of null
            // for a wrong argument type.
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            // Get all profile entries and find matching testcase and page
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            if (entries == null || entries.isEmpty()) {
                LOGGER.warning("[transformPageTransactions] No profile entries found");
                return null;
            }

            // Find the target page within the target testcase
            PageAnalysisFacade targetPage = null;
            String foundTestcase = null;

            // The first profile entry whose name matches wins. The outer break runs even when the
            // page is not found, so later entries with the same testcase name are never searched.
            // Pages that are not PageAnalysisFacade instances are skipped even if their name
            // matches.
            for (ProfileEntryAnalysisFacade entry : entries) {
                // entry.getName() is dereferenced directly, so an entry with a null name throws
                // and ends the whole transform through the outer catch.
                if (entry.getName().equals(testcaseName)) {
                    foundTestcase = entry.getName();
                    List<PageStepAnalysisFacade> pages = entry.getPages();
                    if (pages != null) {
                        for (PageStepAnalysisFacade page : pages) {
                            if (page.getName().equals(pageName) && page instanceof PageAnalysisFacade) {
                                targetPage = (PageAnalysisFacade) page;
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            // Null covers both an unknown testcase and an unknown page. Callers cannot tell which
            // one from the return value, only from the log line.
            if (targetPage == null) {
                LOGGER.warning(String.format(
                        "[transformPageTransactions] Page not found: testcase=%s, page=%s",
                        testcaseName, pageName));
                return null;
            }

            // Get transactions for the page
            List<TransactionAnalysisFacade> txnFacades = targetPage.getTransactions();
            if (txnFacades == null || txnFacades.isEmpty()) {
                LOGGER.warning(String.format(
                        "[transformPageTransactions] No transactions found for page: %s", pageName));
                // A page with no transactions still gets a response instead of null. Only the page
                // URL and its peak average duration are filled, the duration converted from
                // milliseconds to seconds (2500 becomes 2.5). Counts are zero, lists are empty,
                // and no user levels or charts are attached.
                return new PageTransactionsResponseDTO(
                        pageName,
                        foundTestcase,
                        targetPage.getUrl(),
                        targetPage.getPeakAvgDurationValue() / 1000.0,
                        0.0, 0.0, 0, 0,
                        new ArrayList<>(),
                        new ArrayList<>());
            }

            // Extract user levels from test plan
            List<UserLevel> userLevelObjects = extractUserLevelsFromTestPlan(result);
            List<Integer> userLevels = new ArrayList<>();
            for (UserLevel level : userLevelObjects) {
                userLevels.add(level.getValue().intValue());
            }

            // Color palette for charts (10 distinct colors)
            String[] colors = {
                    "#e74c3c", "#3498db", "#2ecc71", "#f39c12", "#9b59b6",
                    "#1abc9c", "#e67e22", "#34495e", "#16a085", "#c0392b"
            };

            // Transform each transaction
            List<TransactionMetricsDTO> transactions = new ArrayList<>();
            double pageAvgDur = 0.0;
            double pageMaxDur = 0.0;
            double pageMinDur = Double.MAX_VALUE;
            int pageErrorCount = 0;
            int pageSuccesses = 0;
            int pageFailures = 0;
            long pageAvgSize = 0;
            int colorIndex = 0;

            for (TransactionAnalysisFacade txn : txnFacades) {
                // The palette repeats by index, so the 11th transaction reuses the first color.
                // Colors follow transaction order, so reordering the list changes which color each
                // transaction gets.
                String color = colors[colorIndex % colors.length];
                colorIndex++;

                // Extract user-level data
                List<UserLevelDataPointDTO> userLevelData = extractTransactionUserLevelData(txn);

                // Get failures count
                long failures = 0;
                long successes = 0;
                // A failing or negative count becomes 0 instead of aborting the page. This keeps
                // one bad transaction from discarding all the others, but its error rate then
                // reads as 0.
                try {
                    failures = txn.getFailuresValue();
                    if (failures < 0)
                        failures = 0;
                } catch (Exception e) {
                    /* ignore */ }

                try {
                    successes = txn.getSuccessesValue();
                    if (successes < 0)
                        successes = 0;
                } catch (Exception e) {
                    /* ignore */ }

                long attempts = failures + successes;

                // Calculate error rate
                double errorRate = attempts > 0 ? (failures / (double) attempts) * 100.0 : 0.0;

                // Get metrics from aggregate MetricSet
                IMetricSet metricSet = txn.getMetricSet();
                MetricSetDefinition setDef = txn.getSetDefinition();

                // Initialize metric values
                double avgDur = 0.0;
                double maxDur = 0.0;
                double minDur = 0.0;
                double minTtfb = 0.0;
                double avgTtfb = 0.0;
                double maxTtfb = 0.0;
                long avgSize = 0L;

                // Without both the metric set and its definition, every duration, TTFB and size
                // value stays 0. The counts and error rate above still hold.
                if (metricSet != null && setDef != null) {
                    // Get metric indices using predefined definitions
                    int avgDurIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                    int maxDurIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
                    int minDurIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR);
                    int minTtfbIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_TTFB);
                    int avgTtfbIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_TTFB);
                    int maxTtfbIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_TTFB);
                    int avgSizeIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);

                    // Calculate from samples
                    List<ISample> samples = metricSet.getSampleList();
                    if (samples != null && !samples.isEmpty()) {
                        double sumAvg = 0.0;
                        double maxVal = 0.0;
                        double minVal = Double.MAX_VALUE;
                        double sumAvgTtfb = 0.0;
                        double maxTtfbVal = 0.0;
                        double minTtfbVal = Double.MAX_VALUE;
                        long sumAvgSize = 0;

                        int validSamples = 0;
                        int validTtfbSamples = 0;
                        int validSizeSamples = 0;

                        for (ISample sample : samples) {
                            // A metric index below zero means the definition lacks that metric, so
                            // it is skipped and its result stays 0.
                            if (avgDurIndex >= 0) {
                                Object avgObj = sample.getMetric(avgDurIndex);
                                double val = convertMetricToDouble(avgObj);
                                // Averages count only positive samples, so empty intervals do not
                                // pull the mean toward zero. Samples 1200, 0 and 1800 ms average
                                // to 1500 ms, not 1000.
                                if (val > 0) {
                                    sumAvg += val;
                                    validSamples++;
                                }
                            }

                            if (maxDurIndex >= 0) {
                                Object maxObj = sample.getMetric(maxDurIndex);
                                double val = convertMetricToDouble(maxObj);
                                // Maximums start at 0, so if every sample is non-positive the
                                // maximum reported is 0.
                                if (val > maxVal)
                                    maxVal = val;
                            }

                            if (minDurIndex >= 0) {
                                Object minObj = sample.getMetric(minDurIndex);
                                double val = convertMetricToDouble(minObj);
                                // Minimums ignore zero and negative samples and use
                                // Double.MAX_VALUE as "nothing seen yet". The checks below turn
                                // that marker back into 0.
                                if (val > 0 && val < minVal)
                                    minVal = val;
                            }

                            if (minTtfbIndex >= 0) {
                                Object obj = sample.getMetric(minTtfbIndex);
                                double val = convertMetricToDouble(obj);
                                if (val > 0 && val < minTtfbVal)
                                    minTtfbVal = val;
                            }

                            if (avgTtfbIndex >= 0) {
                                Object obj = sample.getMetric(avgTtfbIndex);
                                double val = convertMetricToDouble(obj);
                                if (val > 0) {
                                    sumAvgTtfb += val;
                                    validTtfbSamples++;
                                }
                            }

                            if (maxTtfbIndex >= 0) {
                                Object obj = sample.getMetric(maxTtfbIndex);
                                double val = convertMetricToDouble(obj);
                                if (val > maxTtfbVal)
                                    maxTtfbVal = val;
                            }

                            if (avgSizeIndex >= 0) {
                                Object obj = sample.getMetric(avgSizeIndex);
                                double val = convertMetricToDouble(obj);
                                if (val > 0) {
                                    // Each size is truncated to a whole number before summing. The
                                    // mean below uses integer division, so sizes 100.9 and 200.9
                                    // give (100 + 200) / 2 = 150.
                                    sumAvgSize += (long) val;
                                    validSizeSamples++;
                                }
                            }
                        }

                        // Convert from milliseconds to seconds
                        avgDur = validSamples > 0 ? (sumAvg / validSamples / 1000.0) : 0.0;
                        maxDur = maxVal / 1000.0;
                        minDur = minVal != Double.MAX_VALUE ? minVal / 1000.0 : 0.0;
                        minTtfb = minTtfbVal != Double.MAX_VALUE ? minTtfbVal / 1000.0 : 0.0;
                        avgTtfb = validTtfbSamples > 0 ? (sumAvgTtfb / validTtfbSamples / 1000.0) : 0.0;
                        maxTtfb = maxTtfbVal / 1000.0;
                        avgSize = validSizeSamples > 0 ? (sumAvgSize / validSizeSamples) : 0L;
                    }
                }

                // Update page totals
                pageAvgDur += avgDur;
                if (maxDur > pageMaxDur)
                    pageMaxDur = maxDur;
                // A transaction with minDur 0 had no positive minimum sample, so it is left out of
                // the page minimum.
                if (minDur > 0 && minDur < pageMinDur)
                    pageMinDur = minDur;
                pageErrorCount += failures;
                // Counts are narrowed to int here and in the DTO, so totals above
                // Integer.MAX_VALUE would wrap.
                pageSuccesses += (int) successes;
                pageFailures += (int) failures;
                // Aggregate average sizes from individual transactions
                pageAvgSize += avgSize;

                // Determine HTTP method from transaction name
                String method = "GET"; // Default
                String url = txn.getUrl();
                String txnName = txn.getName();

                if (txnName != null) {
                    // The prefix test upper-cases the name first, but the " POST " style infix
                    // test is case-sensitive, so "x post y" stays GET. POST is tested before PUT
                    // and DELETE, so a name containing several verbs takes the first match in that
                    // order. Any other verb falls back to GET.
                    if (txnName.toUpperCase().startsWith("POST ") || txnName.contains(" POST ")) {
                        method = "POST";
                    } else if (txnName.toUpperCase().startsWith("PUT ") || txnName.contains(" PUT ")) {
                        method = "PUT";
                    } else if (txnName.toUpperCase().startsWith("DELETE ") || txnName.contains(" DELETE ")) {
                        method = "DELETE";
                    }
                }

                // Create transaction DTO with method and attempts
                TransactionMetricsDTO txnDto = new TransactionMetricsDTO(
                        txnName,
                        url,
                        foundTestcase,
                        pageName,
                        avgDur,
                        maxDur,
                        minDur,
                        (int) failures,
                        errorRate,
                        userLevelData,
                        color,
                        method,
                        (int) attempts);

                // Set TTFB and size metrics
                txnDto.setMinTtfb(minTtfb);
                txnDto.setAvgTtfb(avgTtfb);
                txnDto.setMaxTtfb(maxTtfb);
                txnDto.setSuccesses((int) successes);
                txnDto.setFailures((int) failures);
                txnDto.setAvgSize(avgSize);

                transactions.add(txnDto);
            }

            // Handle edge case for min duration
            if (pageMinDur == Double.MAX_VALUE) {
                pageMinDur = 0.0;
            }

            // Calculate page-level failure rate
            int pageTotalAttempts = pageSuccesses + pageFailures;
            // For example, 5 failures out of 200 attempts give 2.5. Zero attempts give 0.0 instead
            // of dividing by zero.
            double pageFailureRate = pageTotalAttempts > 0 ? (pageFailures / (double) pageTotalAttempts) * 100.0 : 0.0;

            LOGGER.info(String.format(
                    "[transformPageTransactions] Transformed %d transactions for page: %s",
                    transactions.size(), pageName));

            // Create response with page-level metrics
            PageTransactionsResponseDTO response = new PageTransactionsResponseDTO(
                    pageName,
                    foundTestcase,
                    targetPage.getUrl(),
                    pageAvgDur,
                    pageMaxDur,
                    pageMinDur,
                    pageErrorCount,
                    transactions.size(),
                    transactions,
                    userLevels);

            // Set page-level metrics for header
            response.setPageSuccesses(pageSuccesses);
            response.setPageFailures(pageFailures);
            response.setPageFailureRate(pageFailureRate);
            response.setPageAvgSize(pageAvgSize);
            response.setBaselineSize(targetPage.getRecordedSize());
            response.setBaselineDuration(targetPage.getBaselineDuration());
            response.setPerformanceGoal(targetPage.getPerformanceGoal());
            response.setTotalDuration(targetPage.getTotalDuration());

            response.setNumUrls(targetPage.getNumberUrls());
            response.setSuccessesLabel(targetPage.getSuccessesLabel());
            response.setFailuresLabel(targetPage.getFailuresLabel());
            response.setHasAttempts(targetPage.hasAttemptsMetric());
            response.setHasCompletions(targetPage.hasCompletionsMetric());

            // Set attempts and completions values if available
            if (targetPage.hasAttemptsMetric()) {
                // The attempts and completions values are only set when the page reports those
                // metrics. Otherwise the response keeps its defaults, and the has-flags set above
                // tell consumers which ones apply.
                response.setAttempts(targetPage.getAttemptsValue());
            }
            if (targetPage.hasCompletionsMetric()) {
                response.setCompletions(targetPage.getCompletionsValue());
            }

            // Add per-page metric tables and charts
            boolean isLiteMode = analysis.areLiteRestrictionsEnabled();
            boolean settingsAnalyzeByUsers = result.getAnalysisSettings().isAnalyzeByUsersEnabled();
            boolean settingsAnalyzeByTime = result.getAnalysisSettings().isAnalyzeByTimeEnabled();

            LOGGER.info(String.format(
                    "[transformPageTransactions] Analysis settings: isLite=%s, settingsAnalyzeByUsers=%s, settingsAnalyzeByTime=%s",
                    isLiteMode, settingsAnalyzeByUsers, settingsAnalyzeByTime));

            // Determine analyzeByUsers: check settings + actual data exists + not Lite
            // mode
            IMetricSet userLevelMetricSet = targetPage.getUserLevelMetricSet();
            MetricSetDefinition userLevelMetricDef = targetPage.getUserLevelMetricSetDefinition();
            int userLevelSamples = userLevelMetricSet != null ? userLevelMetricSet.getNumberSamples() : 0;
            // User-level analysis needs all three conditions: not Lite mode, the setting enabled,
            // and at least one sample. Lite mode always turns it off.
            boolean analyzeByUsers = !isLiteMode && settingsAnalyzeByUsers && userLevelSamples > 0;
            response.setAnalyzeByUsers(analyzeByUsers);

            // Determine analyzeByTime: check settings + actual data exists
            IMetricSet timeMetricSet = targetPage.getMetricSet();
            MetricSetDefinition timeMetricDef = targetPage.getSetDefinition();
            int timeSamples = timeMetricSet != null ? timeMetricSet.getNumberSamples() : 0;
            // Time analysis runs in Lite mode even when the setting is off, as long as samples
            // exist. So Lite mode shows time data but never user-level data.
            boolean analyzeByTime = (isLiteMode || settingsAnalyzeByTime) && timeSamples > 0;
            response.setAnalyzeByTime(analyzeByTime);

            LOGGER.info(String.format(
                    "[transformPageTransactions] analyzeByUsers=%s (samples=%d), analyzeByTime=%s (samples=%d)",
                    analyzeByUsers, userLevelSamples, analyzeByTime, timeSamples));

            // Check if waiting users metrics are available in the definition
            boolean hasWaitingUsersMetrics = false;
            if (timeMetricDef != null) {
                // Waiting-user charts need both the busy-users and the average-wait-time metrics.
                // Only the time-set definition is checked, but the result also gates the
                // user-level chart.
                hasWaitingUsersMetrics = timeMetricDef
                        .findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0
                        && timeMetricDef
                                .findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0;
            }
            // These flags read the analyze flags already stored on the response, so those flags
            // must be set before this point.
            response.setHasWaitingUsersByUsers(hasWaitingUsersMetrics && response.isAnalyzeByUsers());
            response.setHasWaitingUsersByTime(hasWaitingUsersMetrics && response.isAnalyzeByTime());

            // Check if detailed durations (scatter plot) are available in the time set
            boolean hasDetailedDurations = false;
            if (timeMetricDef != null) {
                int detailIdx = timeMetricDef
                        .findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
                hasDetailedDurations = detailIdx >= 0;
                LOGGER.info(String.format(
                        "[transformPageTransactions] PAGE_DURATION_DETAIL check: timeMetricDef=%s, detailIdx=%d, hasDetailedDurations=%s",
                        timeMetricDef.getSetId(), detailIdx, hasDetailedDurations));
            } else {
                LOGGER.info("[transformPageTransactions] timeMetricDef is null - no scatter plot available");
            }
            response.setHasDetailedDurations(hasDetailedDurations);

            // Check if performance goal is defined (not null, empty, or "-")
            String pageGoal = targetPage.getPerformanceGoal();
            // A goal of "-" is treated like a missing or empty goal and does not enable goal
            // display.
            response.setPerformanceGoalEnabled(
                    pageGoal != null && !pageGoal.isEmpty() && !pageGoal.equals("-"));

            // Extract User Level Metrics Table if analysis by users enabled
            if (response.isAnalyzeByUsers() && userLevelMetricSet != null && userLevelMetricDef != null) {
                List<UserLevelMetricRowDTO> userLevelRows = extractUserLevelMetricsTable(userLevelMetricSet, userLevelMetricDef);
                response.setUserLevelMetrics(userLevelRows);
                LOGGER.info(
                        String.format("[transformPageTransactions] Extracted %d user level rows", userLevelRows.size()));

                // Extract chart data for user levels
                List<ChartDataPointDTO> durationChartData = extractDurationChartData(userLevelMetricSet,
                        userLevelMetricDef);
                response.setDurationByUserLevelChart(durationChartData);

                List<ChartDataPointDTO> failuresChartData = extractFailuresChartData(userLevelMetricSet,
                        userLevelMetricDef);
                response.setFailuresByUserLevelChart(failuresChartData);

                if (response.isHasWaitingUsersByUsers()) {
                    List<ChartDataPointDTO> waitingUsersChartData = extractWaitingUsersChartData(userLevelMetricSet,
                            userLevelMetricDef);
                    response.setWaitingUsersByUserLevelChart(waitingUsersChartData);
                }
            }

            // Extract Time Series Metrics Table if analysis by time enabled
            if (response.isAnalyzeByTime() && timeMetricSet != null && timeMetricDef != null) {
                List<TimeSeriesDataPointDTO> timeSeriesRows = extractTimeSeriesMetricsTable(timeMetricSet, timeMetricDef);
                response.setTimeSeriesMetrics(timeSeriesRows);
                LOGGER.info(
                        String.format("[transformPageTransactions] Extracted %d time series rows", timeSeriesRows.size()));

                // Extract chart data for time series
                List<ChartDataPointDTO> durationTimeChartData = extractDurationChartData(timeMetricSet, timeMetricDef);
                response.setDurationOverTimeChart(durationTimeChartData);

                List<ChartDataPointDTO> failuresTimeChartData = extractFailuresChartData(timeMetricSet, timeMetricDef);
                response.setFailuresOverTimeChart(failuresTimeChartData);

                if (response.isHasWaitingUsersByTime()) {
                    List<ChartDataPointDTO> waitingUsersTimeChartData = extractWaitingUsersChartData(timeMetricSet,
                            timeMetricDef);
                    response.setWaitingUsersOverTimeChart(waitingUsersTimeChartData);
                }
            }

            // Extract Scatter Plot Data from samples if detailed durations available
            LOGGER.info(
                    String.format(
                            "[transformPageTransactions] Scatter plot check: hasDetailedDurations=%s, timeMetricSet=%s, timeMetricDef=%s",
                            response.isHasDetailedDurations(),
                            timeMetricSet != null ? "present" : "null",
                            timeMetricDef != null ? timeMetricDef.getSetId() : "null"));

            // The scatter plot needs the PAGE_DURATION_DETAIL metric in the time set. Unlike the
            // time tables, it does not depend on analyzeByTime.
            if (response.isHasDetailedDurations() && timeMetricSet != null && timeMetricDef != null) {
                List<ScatterPlotPointDTO> scatterData = extractScatterPlotData(timeMetricSet, timeMetricDef, analysis);
                response.setScatterPlotData(scatterData);
                LOGGER.info(String.format("[transformPageTransactions] Extracted %d scatter plot points",
                        scatterData.size()));
            } else {
                LOGGER.info(
                        "[transformPageTransactions] Scatter plot extraction skipped - conditions not met");
            }

            // Extract page-level errors
            List<PageErrorDTO> pageErrors = extractPageErrors(targetPage, analysis, result);
            response.setPageErrors(pageErrors);
            LOGGER.fine(String.format("[transformPageTransactions] Extracted %d page errors", pageErrors.size()));

            // The summary is built from the page error list just extracted, so it covers only this
            // page's errors.
            List<ErrorSummaryDTO> errorSummary = createErrorSummaryFromPageErrors(pageErrors);
            response.setErrorSummary(errorSummary);
            LOGGER.fine(String.format("[transformPageTransactions] Created error summary with %d unique error types",
                    errorSummary.size()));

            return response;

        } catch (Exception e) {
            LOGGER.severe("[transformPageTransactions] Failed to transform page transactions: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Page transactions transformation failed", e);
        }
    }

    // ========================================
    // User-Level Metrics Transformations
    // ========================================

    /**
     * Transform transaction user-level performance data for the charts table.
     *
     * Extracts user-level metrics (user count vs. average response time in seconds):
     * 1. Get user-level metric set from transaction
     * 2. Extract USER_LEVEL and AVG_DUR metric values for each user level
     * 3. Convert durations from milliseconds to seconds for chart display
     *
     * @param txn Transaction analysis facade
     * @return List of user level data points (empty if no user-level data available)
     */
    private List<UserLevelDataPointDTO> extractTransactionUserLevelData(TransactionAnalysisFacade txn) {
        List<UserLevelDataPointDTO> dataPoints = new ArrayList<>();

        try {
            IMetricSet userLevelSet = txn.getUserLevelMetricSet();
            if (userLevelSet == null) {
                LOGGER.fine("[extractTransactionUserLevelData] No user-level metric set for transaction: " + txn.getName());
                return dataPoints;
            }

            MetricSetDefinition setDef = txn.getUserLevelMetricSetDefinition();
            if (setDef == null) {
                LOGGER.fine("[extractTransactionUserLevelData] No metric set definition for transaction: " + txn.getName());
                return dataPoints;
            }

            // Find required metric indexes
            int userLevelIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            int avgDurIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);

            // findDefinitionIndex returns a negative value when a metric is absent; both metrics
            // are needed for a point, so an empty list is returned.
            if (userLevelIndex < 0 || avgDurIndex < 0) {
                LOGGER.fine(String.format("[extractTransactionUserLevelData] Missing metrics for transaction %s: USER_LEVEL=%d, AVG_DUR=%d",
                    txn.getName(), userLevelIndex, avgDurIndex));
                return dataPoints;
            }

            // Extract data points from samples
            int numSamples = userLevelSet.getNumberSamples();
            for (int i = 0; i < numSamples; i++) {
                ISample sample = userLevelSet.getSample(i);

                Object userLevelObj = sample.getMetric(userLevelIndex);
                Object avgDurObj = sample.getMetric(avgDurIndex);

                // A sample missing either value is skipped, not stored as zero, so the chart may
                // have fewer points than there are samples.
                if (userLevelObj == null || avgDurObj == null) {
                    continue;
                }

                // The user-level value must be a UserLevel; any other type throws a
                // ClassCastException, and the catch then returns whatever points were already
                // collected.
                int userLevel = ((UserLevel) userLevelObj).getValue().intValue();
                double avgDurMs = ((Number) avgDurObj).doubleValue();
                double avgDurSec = avgDurMs / 1000.0; // Convert milliseconds to seconds

                dataPoints.add(new UserLevelDataPointDTO(userLevel, avgDurSec));
            }

        } catch (Exception e) {
            LOGGER.warning("[extractTransactionUserLevelData] Error extracting user-level data for transaction " +
                txn.getName() + ": " + e.getMessage());
        }

        return dataPoints;
    }

    // ========================================
    // Test Case Details Transformation
    // ========================================

    /**
     * Transform test case details with pages.
     *
     * Finds the specified test case by name in the LoadtestResult and returns
     * its details including all pages with their metrics.
     *
     * @param loadtestResult LoadtestResult containing the test case
     * @param testcaseName Name of the test case to retrieve
     * @return PageTransactionsResponseDTO with test case details, or null if there are no
     *         profile entries or the test case is not found
     * @throws RuntimeException if transformation fails
     */
    public PageTransactionsResponseDTO transformTestCaseDetails(Object loadtestResult, String testcaseName) {
        try {
            // A loadtestResult that is not a LoadtestResult throws a ClassCastException here,
            // which the catch wraps in a RuntimeException.
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            // Get profile entries (test cases)
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            if (entries == null || entries.isEmpty()) {
                LOGGER.warning("[transformTestCaseDetails] No profile entries found");
                return null;
            }

            // Find the specific test case by name
            ProfileEntryAnalysisFacade targetEntry = null;
            for (ProfileEntryAnalysisFacade entry : entries) {
                // The first entry whose name matches wins. A null entry name throws a
                // NullPointerException here, while a null testcaseName simply matches nothing and
                // returns null.
                if (entry.getName().equals(testcaseName)) {
                    targetEntry = entry;
                    break;
                }
            }

            if (targetEntry == null) {
                LOGGER.warning(String.format("[transformTestCaseDetails] Test case not found: %s", testcaseName));
                return null;
            }

            LOGGER.info(String.format("[transformTestCaseDetails] Found test case: %s", testcaseName));

            // Extract user levels from LoadtestResult
            List<UserLevel> userLevelObjects =
                extractUserLevelsFromTestPlan(result);

            // Convert UserLevel objects to List<Integer>
            List<Integer> userLevels = new ArrayList<>();
            for (UserLevel level : userLevelObjects) {
                // Each level's value is truncated to an int for the response.
                userLevels.add(level.getValue().intValue());
            }

            // Extract pages from test case
            List<PageStepAnalysisFacade> pages = targetEntry.getPages();
            int pageCount = pages != null ? pages.size() : 0;
            int transactionCount = 0;

            // One entry per page for the pageTransactions list
            List<TransactionMetricsDTO> pageList = new ArrayList<>();

            // If pages is null, pageCount becomes 0 but this loop throws a NullPointerException,
            // which the catch turns into a RuntimeException; pageCount's null guard does not
            // protect the loops below.
            for (PageStepAnalysisFacade page : pages) {
                // Cast to PageAnalysisFacade to get URL and transactions
                if (page instanceof PageAnalysisFacade) {
                    PageAnalysisFacade pageFacade = (PageAnalysisFacade) page;
                    List<TransactionAnalysisFacade> transactions = pageFacade.getTransactions();
                    transactionCount += transactions != null ? transactions.size() : 0;

                    String pageName = page.getName();
                    String pageUrl = pageFacade.getUrl();

                    // Extract page-level metrics
                    double pageAvgDur = page.getAverageDurationValue() / 1000.0;  // ms to seconds
                    double pageMaxDur = page.getPeakMaxDurationValue() / 1000.0;
                    double pageMinDur = page.getMinimumDurationValue() / 1000.0;
                    // The failure count is truncated to an int; page failure rate is a fraction
                    // scaled to a percentage, so 0.05 becomes 5.0.
                    int pageErrors = (int) page.getFailuresValue();
                    double pageFailureRate = page.getFailureRateValue() * 100.0;  // To percentage

                    TransactionMetricsDTO pageDto = new TransactionMetricsDTO(
                            pageName,
                            pageUrl,
                            testcaseName,
                            pageName,
                            pageAvgDur,
                            pageMaxDur,
                            pageMinDur,
                            pageErrors,
                            pageFailureRate,
                            new ArrayList<>(),
                            null,
                            null,
                            (int) page.getCompletionsValue()
                        );
                    pageList.add(pageDto);

                    // Note: Nested transactions are not extracted - flat page structure
                }
            }

            // Extract aggregated metrics manually
            IMetricSet metricSet = targetEntry.getMetricSet();
            MetricSetDefinition setDef = targetEntry.getSetDefinition();

            long totalFailures = 0;
            long totalSuccesses = 0;
            double avgDuration = 0.0;
            double maxDuration = 0.0;
            double minDuration = 0.0;

            if (metricSet != null && setDef != null) {
                int successesIdx = setDef.findDefinitionIndex(
                    PredefinedMetricDefinition.SUCCESSES);
                int failuresIdx = setDef.findDefinitionIndex(
                    PredefinedMetricDefinition.FAILURES);
                int avgDurIdx = setDef.findDefinitionIndex(
                    PredefinedMetricDefinition.AVG_DUR);
                int maxDurIdx = setDef.findDefinitionIndex(
                    PredefinedMetricDefinition.MAX_DUR);
                int minDurIdx = setDef.findDefinitionIndex(
                    PredefinedMetricDefinition.MIN_DUR);

                List<ISample> samples = metricSet.getSampleList();
                if (samples != null && !samples.isEmpty()) {
                    double totalAvg = 0;
                    double maxVal = 0;
                    // Starts at Double.MAX_VALUE as a "no value seen" marker; minDuration is set
                    // to 0 if no positive MIN_DUR sample ever lowers it.
                    double minVal = Double.MAX_VALUE;
                    int validSamples = 0;

                    for (ISample sample : samples) {
                        // Sum successes
                        if (successesIdx >= 0) {
                            Object val = sample.getMetric(successesIdx);
                            // Each value is cast to long before it is added, so any fraction in a
                            // sample's count is dropped.
                            totalSuccesses += (long) convertMetricToDouble(val);
                        }

                        // Sum failures
                        if (failuresIdx >= 0) {
                            Object val = sample.getMetric(failuresIdx);
                            totalFailures += (long) convertMetricToDouble(val);
                        }

                        // Average duration
                        if (avgDurIdx >= 0) {
                            Object avgObj = sample.getMetric(avgDurIdx);
                            double val = convertMetricToDouble(avgObj);
                            // Zero or negative averages are skipped so intervals with no
                            // completions do not drag the mean down. For example, samples 200, 0
                            // and 400 ms give (200 + 400) / 2 = 300 ms, or 0.3 sec.
                            if (val > 0) {
                                totalAvg += val;
                                validSamples++;
                            }
                        }

                        // Max duration
                        if (maxDurIdx >= 0) {
                            Object maxObj = sample.getMetric(maxDurIdx);
                            double val = convertMetricToDouble(maxObj);
                            // maxVal starts at 0, so if every sample reports 0 or less, or MAX_DUR
                            // is missing, maxDuration is 0.
                            if (val > maxVal) {
                                maxVal = val;
                            }
                        }

                        // Min duration
                        if (minDurIdx >= 0) {
                            Object minObj = sample.getMetric(minDurIdx);
                            double val = convertMetricToDouble(minObj);
                            // Only positive values count, so an empty sample reporting 0 cannot
                            // become the minimum.
                            if (val > 0 && val < minVal) {
                                minVal = val;
                            }
                        }
                    }

                    // Convert ms to seconds
                    avgDuration = (validSamples > 0 ? totalAvg / validSamples : 0) / 1000.0;
                    maxDuration = maxVal / 1000.0;
                    minDuration = (minVal != Double.MAX_VALUE ? minVal : 0) / 1000.0;
                }
            }

            // Calculate failure rate
            long totalAttempts = totalFailures + totalSuccesses;
            // With no attempts the rate is 0 instead of NaN. For example, 5 failures and 95
            // successes give 5 / 100 * 100 = 5.0 percent.
            double failureRate = totalAttempts > 0 ? (totalFailures / (double) totalAttempts * 100.0) : 0;

            // Create response DTO with test case details
            PageTransactionsResponseDTO response = new PageTransactionsResponseDTO(
                testcaseName,  // url = test case name
                testcaseName,  // displayName = test case name
                null,  // baseUrl not applicable for test case level
                avgDuration,
                maxDuration,
                minDuration,
                (int) totalFailures,
                pageCount,
                pageList,  // pageTransactions list (one entry per page)
                userLevels  // User levels extracted from test plan
            );

            // Set additional properties
            response.setPageSuccesses((int) totalSuccesses);  // pageSuccesses (success count)
            // Set from the metric sum for now; the call after error aggregation replaces this
            // value with the page error count.
            response.setPageFailures((int) totalFailures);
            response.setPageFailureRate(failureRate);
            // numUrls carries the number of transactions summed across pages that are
            // PageAnalysisFacade, not a URL count.
            response.setNumUrls(transactionCount);  // Reuse numUrls field to show transaction count

            // Set test parameters for display (peak users and repeats)
            response.setBaselineDuration(targetEntry.getPeakUsers() + " peak users");
            // Peak users and total repeats are shown as text in the baseline fields for display
            // only.
            response.setBaselineSize(targetEntry.getTotalRepeats() + " completions");

            // Check if chart sections should be visible based on lite mode and analysis settings
            boolean isLiteMode = analysis.areLiteRestrictionsEnabled();
            boolean settingsAnalyzeByUsers = result.getAnalysisSettings().isAnalyzeByUsersEnabled();
            boolean settingsAnalyzeByTime = result.getAnalysisSettings().isAnalyzeByTimeEnabled();

            // Determine user-level metrics from first page if available
            // Note: User-level metrics are page-level data, not transaction-level
            IMetricSet userLevelMetricSet = null;
            MetricSetDefinition userLevelMetricDef = null;
            // pages.isEmpty() also throws on null here, so an empty page list is handled while a
            // null list is not.
            if (!pages.isEmpty() && pages.get(0) instanceof PageAnalysisFacade) {
                // User-level data is taken only from the first page and stands for the whole test
                // case; if that page is not a PageAnalysisFacade, the user-level charts stay off.
                PageAnalysisFacade firstPage = (PageAnalysisFacade) pages.get(0);
                userLevelMetricSet = firstPage.getUserLevelMetricSet();
                userLevelMetricDef = firstPage.getUserLevelMetricSetDefinition();
            }

            int userLevelSamples = userLevelMetricSet != null ? userLevelMetricSet.getNumberSamples() : 0;

            // User-level charts: enabled outside lite mode when analyzeByUsers is true
            // AND user-level metric set must have samples
            boolean analyzeByUsers = (!isLiteMode && settingsAnalyzeByUsers) && userLevelSamples > 0;
            response.setAnalyzeByUsers(analyzeByUsers);

            int timeSamples = metricSet != null ? metricSet.getNumberSamples() : 0;

            // Time-series charts: enabled in lite mode OR when analyzeByTime is true
            // AND time-series metric set must have samples
            boolean analyzeByTime = (isLiteMode || settingsAnalyzeByTime) && timeSamples > 0;
            response.setAnalyzeByTime(analyzeByTime);

            LOGGER.info(String.format("[transformTestCaseDetails] analyzeByUsers=%s (samples=%d), analyzeByTime=%s (samples=%d)",
                analyzeByUsers, userLevelSamples, analyzeByTime, timeSamples));

            // Set waiting users chart visibility (based on metric availability)
            // Only show if resource busy metrics are available
            boolean hasWaitingUsersMetrics = false;
            // Waiting-users availability is checked against the test case's time-series definition
            // only, but the same flag also decides whether the user-level waiting chart is shown.
            if (setDef != null) {
                // Check if we have both BUSY_USERS and RESOURCE_AVERAGE_WAIT_TIME metrics
                int busyUsersIdx = setDef.findDefinitionIndex(
                    PredefinedMetricDefinition.BUSY_USERS);
                int resourceWaitIdx = setDef.findDefinitionIndex(
                    PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
                hasWaitingUsersMetrics = (busyUsersIdx >= 0 && resourceWaitIdx >= 0);
            }
            // These flags are read after analyzeByUsers and analyzeByTime are set, so the
            // waiting-users charts only appear where their parent chart section is enabled.
            response.setHasWaitingUsersByUsers(hasWaitingUsersMetrics && response.isAnalyzeByUsers());
            response.setHasWaitingUsersByTime(hasWaitingUsersMetrics && response.isAnalyzeByTime());

            // Set detailed durations visibility (disabled)
            response.setHasDetailedDurations(false);

            // Set performance goal from test case
            ITestcase testcase = targetEntry.getProfileEntry().getITestcase();
            PageDurationGoal defaultGoal = testcase.getDefaultDurationGoal();
            // NoPageDurationGoal means no goal, so it is treated like null. A maxDuration of 2500
            // ms is shown as "< 2.5 sec".
            if (defaultGoal != null && !(defaultGoal instanceof NoPageDurationGoal)) {
                response.setPerformanceGoal("< " + (defaultGoal.getMaxDuration() / 1000.0) + " sec");
                response.setPerformanceGoalEnabled(true);
            } else {
                response.setPerformanceGoalEnabled(false);
            }

            // Set user-level metrics table and charts if analyzeByUsers is enabled
            if (response.isAnalyzeByUsers() && userLevelMetricSet != null && userLevelMetricDef != null) {
                // Extract user-level metrics table
                List<UserLevelMetricRowDTO> userLevelRows =
                    extractUserLevelMetricsTable(userLevelMetricSet, userLevelMetricDef);
                response.setUserLevelMetrics(userLevelRows);

                LOGGER.info(String.format("[transformTestCaseDetails] Extracted %d user level rows",
                    userLevelRows.size()));

                // Extract duration by user level chart data
                List<ChartDataPointDTO> durationChartData =
                    extractDurationChartData(userLevelMetricSet, userLevelMetricDef);
                response.setDurationByUserLevelChart(durationChartData);

                // Extract failures by user level chart data
                List<ChartDataPointDTO> failuresChartData =
                    extractFailuresChartData(userLevelMetricSet, userLevelMetricDef);
                response.setFailuresByUserLevelChart(failuresChartData);

                // Extract waiting users by user level chart data if available
                if (response.isHasWaitingUsersByUsers()) {
                    List<ChartDataPointDTO> waitingUsersChartData =
                        extractWaitingUsersChartData(userLevelMetricSet, userLevelMetricDef);
                    response.setWaitingUsersByUserLevelChart(waitingUsersChartData);
                }
            }

            // Set time-series metrics table and charts if analyzeByTime is enabled
            if (response.isAnalyzeByTime() && metricSet != null && setDef != null) {
                // Extract time-series metrics table
                List<TimeSeriesDataPointDTO> timeSeriesRows =
                    extractTimeSeriesMetricsTable(metricSet, setDef);
                response.setTimeSeriesMetrics(timeSeriesRows);

                LOGGER.info(String.format("[transformTestCaseDetails] Extracted %d time series rows",
                    timeSeriesRows.size()));

                // Extract duration over time chart data
                List<ChartDataPointDTO> durationTimeChartData =
                    extractDurationChartData(metricSet, setDef);
                response.setDurationOverTimeChart(durationTimeChartData);

                // Extract failures over time chart data
                List<ChartDataPointDTO> failuresTimeChartData =
                    extractFailuresChartData(metricSet, setDef);
                response.setFailuresOverTimeChart(failuresTimeChartData);

                // Extract waiting users over time chart data if available
                if (response.isHasWaitingUsersByTime()) {
                    List<ChartDataPointDTO> waitingUsersTimeChartData =
                        extractWaitingUsersChartData(metricSet, setDef);
                    response.setWaitingUsersOverTimeChart(waitingUsersTimeChartData);
                }
            }

            // Extract page errors and error summary for Errors tab
            // Aggregate errors from all pages in the test case
            List<PageErrorDTO> allPageErrors = new ArrayList<>();
            for (PageStepAnalysisFacade page : pages) {
                if (page instanceof PageAnalysisFacade) {
                    List<PageErrorDTO> pageErrors = extractPageErrors((PageAnalysisFacade) page, analysis, result);
                    allPageErrors.addAll(pageErrors);
                }
            }

            // Sort all page errors by timestamp (chronological order)
            allPageErrors.sort((e1, e2) -> Long.compare(e1.getTimestamp(), e2.getTimestamp()));

            response.setPageErrors(allPageErrors);

            LOGGER.info(String.format("[transformTestCaseDetails] Aggregated %d errors from %d pages",
                allPageErrors.size(), pageCount));

            // Create error summary from all page errors
            List<ErrorSummaryDTO> errorSummary = createErrorSummaryFromPageErrors(allPageErrors);
            response.setErrorSummary(errorSummary);

            LOGGER.info(String.format("[transformTestCaseDetails] Created error summary with %d unique error types",
                errorSummary.size()));

            // Set error count for Errors tab
            response.setPageFailures(allPageErrors.size());
            response.setPageErrorCount(allPageErrors.size());

            LOGGER.info(String.format("[transformTestCaseDetails] Successfully transformed test case: %s (%d pages, %d transactions, %d errors)",
                testcaseName, pageCount, transactionCount, allPageErrors.size()));

            return response;

        } catch (Exception e) {
            LOGGER.severe("[transformTestCaseDetails] Failed to transform test case details: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Test case details transformation failed", e);
        }
    }

    /**
     * Transform the details of one transaction of a page into an API-ready response.
     * Only the transaction at txnIndex within the page is extracted.
     *
     * @param loadtestResult The LoadtestResult object
     * @param testcaseName The testcase name
     * @param pageName The page name
     * @param txnIndex The transaction index within the page
     * @return PageTransactionsResponseDTO or null if not found
     */
    public PageTransactionsResponseDTO transformTransactionDetails(Object loadtestResult, String testcaseName,
                                                                    String pageName, int txnIndex) {
        try {
            // The parameter is typed Object, but it must be a LoadtestResult. Anything else throws
            // a ClassCastException, which the outer catch wraps.
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            // Find the page that holds the transaction
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            if (entries == null || entries.isEmpty()) {
                LOGGER.warning("[transformTransactionDetails] No profile entries found");
                return null;
            }

            PageAnalysisFacade targetPage = null;
            TransactionAnalysisFacade targetTxn = null;
            String foundTestcase = null;

            // Search for the page by name in the first matching testcase
            for (ProfileEntryAnalysisFacade entry : entries) {
                // Names are compared exactly, with case counting, and only the first profile entry
                // with a matching testcase name is searched. A page of the same name in a later
                // entry with the same testcase name is never reached. A null entry name throws
                // here and lands in the outer catch.
                if (entry.getName().equals(testcaseName)) {
                    foundTestcase = entry.getName();
                    List<PageStepAnalysisFacade> pages = entry.getPages();
                    if (pages != null) {
                        for (PageStepAnalysisFacade page : pages) {
                            // Only entries that are PageAnalysisFacade instances can match. Any
                            // other page step with the same name is skipped.
                            if (page.getName().equals(pageName) && page instanceof PageAnalysisFacade) {
                                targetPage = (PageAnalysisFacade) page;
                                break;
                            }
                        }
                    }
                    // This break stops the search after the first matching testcase, whether or
                    // not the page was found in it.
                    break;
                }
            }

            if (targetPage == null) {
                LOGGER.warning(String.format("[transformTransactionDetails] Page not found: testcase=%s, page=%s",
                    testcaseName, pageName));
                return null;
            }

            // Now retrieve the transaction at txnIndex from the page's getTransactions()
            List<TransactionAnalysisFacade> txnFacades = targetPage.getTransactions();
            // txnIndex must satisfy 0 <= txnIndex < size. Anything outside that range, or a null
            // list, returns null instead of throwing.
            if (txnFacades == null || txnIndex < 0 || txnIndex >= txnFacades.size()) {
                LOGGER.warning(String.format("[transformTransactionDetails] Transaction not found: index=%d, available=%d",
                    txnIndex, (txnFacades != null ? txnFacades.size() : 0)));
                return null;
            }

            targetTxn = txnFacades.get(txnIndex);

            LOGGER.info(String.format("[transformTransactionDetails] Found transaction: %s (index %d) in page: %s, URL: %s",
                targetTxn.getName(), txnIndex, pageName, targetTxn.getUrl()));

            // Debug: Check what metric sets the transaction has
            IMetricSet txnUserLevelSet = targetTxn.getUserLevelMetricSet();
            IMetricSet txnTimeSet = targetTxn.getMetricSet();
            LOGGER.info(String.format("[transformTransactionDetails] Transaction metric sets - userLevel: %d samples, time: %d samples",
                txnUserLevelSet != null ? txnUserLevelSet.getNumberSamples() : 0,
                txnTimeSet != null ? txnTimeSet.getNumberSamples() : 0));

            // Check first sample of time metricset
            if (txnTimeSet != null && txnTimeSet.getNumberSamples() > 0) {
                MetricSetDefinition txnTimeDef = targetTxn.getSetDefinition();
                int avgDurIdx = txnTimeDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                if (avgDurIdx >= 0) {
                    ISample firstSample = txnTimeSet.getSample(0);
                    Object avgDurVal = firstSample.getMetric(avgDurIdx);
                    LOGGER.info(String.format("[transformTransactionDetails] First sample avgDur: %s", avgDurVal));
                }
            }

            // Extract user levels
            List<UserLevel> userLevelObjects = extractUserLevelsFromTestPlan(result);
            List<Integer> userLevels = new ArrayList<>();
            for (UserLevel level : userLevelObjects) {
                // Each user level is turned into an int. Example: a level holding 50 becomes 50.
                userLevels.add(level.getValue().intValue());
            }

            // Get failure and success counts (negative or unavailable values count as 0)
            long failures = 0;
            long successes = 0;
            // Each count is read in its own try so that a failing or negative failures value does
            // not also wipe out the successes value. Either one falls back to 0.
            try {
                failures = targetTxn.getFailuresValue();
                if (failures < 0) failures = 0;
            } catch (Exception e) {
                failures = 0;
            }
            try {
                successes = targetTxn.getSuccessesValue();
                if (successes < 0) successes = 0;
            } catch (Exception e) {
                successes = 0;
            }

            // Calculate page failure rate (percentage of failures)
            long totalAttempts = failures + successes;
            // Failure rate is a percentage of all attempts, not a 0..1 fraction. Example: 3
            // failures and 97 successes give 3 / 100 * 100 = 3.0. With no attempts at all it stays
            // 0.0 instead of dividing by zero.
            double pageFailureRate = totalAttempts > 0 ? (double) failures / totalAttempts * 100.0 : 0.0;

            // Extract avgDur, minDur, maxDur across all samples of the metric set
            IMetricSet metricSet = targetTxn.getMetricSet();
            MetricSetDefinition setDef = targetTxn.getSetDefinition();

            double avgDur = 0;
            double maxDur = 0;
            double minDur = 0;

            if (metricSet != null && setDef != null) {
                int avgDurIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                int maxDurIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
                int minDurIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR);

                List<ISample> samples = metricSet.getSampleList();
                if (samples != null && !samples.isEmpty()) {
                    // Average the positive avg durations; track the largest max and the smallest positive min
                    double sumAvg = 0;
                    double maxVal = 0;
                    double minVal = Double.MAX_VALUE;
                    int validSamples = 0;

                    for (ISample sample : samples) {
                        // findDefinitionIndex returns a negative index when the set lacks the
                        // metric, so each metric is read only when its index is non-negative.
                        if (avgDurIndex >= 0) {
                            Object avgObj = sample.getMetric(avgDurIndex);
                            double val = convertMetricToDouble(avgObj);
                            if (val > 0) {
                                sumAvg += val;
                                validSamples++;
                            }
                        }
                        if (maxDurIndex >= 0) {
                            Object maxObj = sample.getMetric(maxDurIndex);
                            double val = convertMetricToDouble(maxObj);
                            if (val > maxVal) {
                                maxVal = val;
                            }
                        }
                        if (minDurIndex >= 0) {
                            Object minObj = sample.getMetric(minDurIndex);
                            double val = convertMetricToDouble(minObj);
                            // Only positive minimums count, so a sample that reports 0 cannot hide
                            // the real smallest duration.
                            if (val > 0 && val < minVal) {
                                minVal = val;
                            }
                        }
                    }

                    // Sum and count cover only positive averages, so zero or unparsable samples
                    // don't drag the mean down. Example: sample averages of 0, 1200 and 1800 ms
                    // give (1200+1800)/2 = 1500 ms, reported as 1.5 s. With no positive sample the
                    // result is 0 rather than a division by zero.
                    avgDur = validSamples > 0 ? (sumAvg / validSamples) / 1000.0 : 0; // Convert ms to seconds
                    // maxVal starts at 0, so when every max sample is zero or negative, or MAX_DUR
                    // is absent, the reported maximum is 0.
                    maxDur = maxVal / 1000.0; // Convert ms to seconds
                    // Double.MAX_VALUE is the "no positive minimum seen" marker. It must map to 0
                    // here, or the response would carry about 1.8e305 seconds.
                    minDur = minVal != Double.MAX_VALUE ? minVal / 1000.0 : 0;
                }
            }

            // Build transaction response
            String txnName = targetTxn.getName();
            String txnUrl = targetTxn.getUrl();

            PageTransactionsResponseDTO response = new PageTransactionsResponseDTO(
                txnName,
                foundTestcase,
                txnUrl,
                avgDur,
                maxDur,
                minDur,
                (int)failures,
                1,  // Always 1 URL for a Transaction
                new ArrayList<>(),  // No sub-transactions
                userLevels
            );

            // Set page metrics fields
            response.setPageSuccesses((int)successes);
            response.setPageFailures((int)failures);
            response.setPageFailureRate(pageFailureRate);

            // Set transaction-specific fields
            response.setBaselineDuration(targetTxn.getBaselineDuration());
            response.setBaselineSize(targetTxn.getRecordedSize());
            response.setPerformanceGoal(targetTxn.getPerformanceGoal());
            response.setTotalDuration(targetTxn.getTotalDuration());
            response.setNumUrls(1);  // Always 1 for a Transaction

            // Set successes and failures labels
            response.setSuccessesLabel(targetTxn.getSuccessesLabel());
            response.setFailuresLabel(targetTxn.getFailuresLabel());

            response.setHasAttempts(targetTxn.hasAttemptsMetric());
            response.setHasCompletions(targetTxn.hasCompletionsMetric());
            // Attempts and completions are read only when the transaction reports the metric.
            // Otherwise the response keeps its default value.
            if (targetTxn.hasAttemptsMetric()) {
                response.setAttempts(targetTxn.getAttemptsValue());
            }
            if (targetTxn.hasCompletionsMetric()) {
                response.setCompletions(targetTxn.getCompletionsValue());
            }

            // Check lite mode restrictions first, then analysis settings (based on actual metric samples)
            boolean isLiteMode = analysis.areLiteRestrictionsEnabled();
            boolean settingsAnalyzeByUsers = result.getAnalysisSettings().isAnalyzeByUsersEnabled();
            boolean settingsAnalyzeByTime = result.getAnalysisSettings().isAnalyzeByTimeEnabled();

            // Check if userLevel metric set has samples (null-safe)
            IMetricSet userLevelMetricSet = targetTxn.getUserLevelMetricSet();
            MetricSetDefinition userLevelMetricDef = targetTxn.getUserLevelMetricSetDefinition();
            int userLevelSamples = userLevelMetricSet != null ? userLevelMetricSet.getNumberSamples() : 0;
            // By-users analysis needs three things: lite mode off, the setting on, and at least
            // one user-level sample.
            boolean analyzeByUsers = !isLiteMode && settingsAnalyzeByUsers && userLevelSamples > 0;
            response.setAnalyzeByUsers(analyzeByUsers);

            // Check if timeSeries metric set has samples (null-safe)
            IMetricSet timeMetricSet = targetTxn.getMetricSet();
            MetricSetDefinition timeMetricDef = targetTxn.getSetDefinition();
            int timeSamples = timeMetricSet != null ? timeMetricSet.getNumberSamples() : 0;
            // Time analysis is on in lite mode even when the settings turn it off. The by-users
            // flag below is the reverse: lite mode always turns it off. Both still need at least
            // one sample in their metric set.
            boolean analyzeByTime = (isLiteMode || settingsAnalyzeByTime) && timeSamples > 0;
            response.setAnalyzeByTime(analyzeByTime);

            LOGGER.info(String.format("[transformTransactionDetails] analyzeByUsers=%s (samples=%d), analyzeByTime=%s (samples=%d)",
                analyzeByUsers, userLevelSamples, analyzeByTime, timeSamples));

            // Check if waiting users metrics are available
            boolean hasWaitingUsersMetrics = false;
            if (timeMetricDef != null) {
                // Waiting-user charts need both BUSY_USERS and RESOURCE_AVERAGE_WAIT_TIME in the
                // time-series definition. These flags are read back through the response getters,
                // so they must be set after setAnalyzeByUsers and setAnalyzeByTime.
                hasWaitingUsersMetrics = timeMetricDef.findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS) >= 0 &&
                                        timeMetricDef.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME) >= 0;
            }
            // Only the time-series definition is checked here, but the flag also gates the
            // user-level waiting-users chart.
            response.setHasWaitingUsersByUsers(hasWaitingUsersMetrics && response.isAnalyzeByUsers());
            response.setHasWaitingUsersByTime(hasWaitingUsersMetrics && response.isAnalyzeByTime());

            response.setHasDetailedDurations(false);
            // "-", "n/a" and the empty string count as no performance goal. The goal is fetched
            // again for each test.
            response.setPerformanceGoalEnabled(targetTxn.getPerformanceGoal() != null &&
                                              !targetTxn.getPerformanceGoal().isEmpty() &&
                                              !targetTxn.getPerformanceGoal().equals("-") &&
                                              !targetTxn.getPerformanceGoal().equals("n/a"));

            // ==================== USER LEVEL METRICS ====================
            if (response.isAnalyzeByUsers() && userLevelMetricSet != null && userLevelMetricDef != null) {
                // User Level Metrics Table - extract from userLevelMetricSet
                List<UserLevelMetricRowDTO> userLevelRows = extractUserLevelMetricsTable(userLevelMetricSet, userLevelMetricDef);
                response.setUserLevelMetrics(userLevelRows);
                LOGGER.info(String.format("[transformTransactionDetails] Extracted %d user level rows", userLevelRows.size()));

                // User Level Charts
                List<ChartDataPointDTO> durationChartData = extractDurationChartData(userLevelMetricSet, userLevelMetricDef);
                response.setDurationByUserLevelChart(durationChartData);

                List<ChartDataPointDTO> failuresChartData = extractFailuresChartData(userLevelMetricSet, userLevelMetricDef);
                response.setFailuresByUserLevelChart(failuresChartData);

                // User Level Waiting Users Chart
                if (response.isHasWaitingUsersByUsers()) {
                    List<ChartDataPointDTO> waitingUsersChartData = extractWaitingUsersChartData(userLevelMetricSet, userLevelMetricDef);
                    response.setWaitingUsersByUserLevelChart(waitingUsersChartData);
                }
            }

            // ==================== TIME SERIES METRICS ====================
            if (response.isAnalyzeByTime() && timeMetricSet != null && timeMetricDef != null) {
                // Time Series Metrics Table - extract from metricSet (timeSeries)
                List<TimeSeriesDataPointDTO> timeSeriesRows = extractTimeSeriesMetricsTable(timeMetricSet, timeMetricDef);
                response.setTimeSeriesMetrics(timeSeriesRows);
                LOGGER.info(String.format("[transformTransactionDetails] Extracted %d time series rows", timeSeriesRows.size()));

                // Time Series Charts
                List<ChartDataPointDTO> durationTimeChartData = extractDurationChartData(timeMetricSet, timeMetricDef);
                response.setDurationOverTimeChart(durationTimeChartData);

                List<ChartDataPointDTO> failuresTimeChartData = extractFailuresChartData(timeMetricSet, timeMetricDef);
                response.setFailuresOverTimeChart(failuresTimeChartData);

                // Time Series Waiting Users Chart
                if (response.isHasWaitingUsersByTime()) {
                    List<ChartDataPointDTO> waitingUsersTimeChartData = extractWaitingUsersChartData(timeMetricSet, timeMetricDef);
                    response.setWaitingUsersOverTimeChart(waitingUsersTimeChartData);
                }
            }

            // ==================== ERRORS (for transaction) ====================
            // Extract transaction-specific errors
            List<PageErrorDTO> txnErrors = extractTransactionErrors(targetTxn, analysis, result);
            response.setPageErrors(txnErrors);
            LOGGER.fine(String.format("[transformTransactionDetails] Extracted %d transaction errors", txnErrors.size()));

            // Create error summary from extracted errors
            List<ErrorSummaryDTO> errorSummary = createErrorSummaryFromPageErrors(txnErrors);
            response.setErrorSummary(errorSummary);
            LOGGER.fine(String.format("[transformTransactionDetails] Created error summary with %d unique error types", errorSummary.size()));

            LOGGER.info(String.format("[transformTransactionDetails] Successfully transformed transaction: %s", txnName));
            return response;

        } catch (Exception e) {
            LOGGER.severe("[transformTransactionDetails] Failed to transform transaction details: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Transaction details transformation failed", e);
        }
    }

    /**
     * Extract one table row per sample of the user level metric set
     */
    private List<UserLevelMetricRowDTO> extractUserLevelMetricsTable(IMetricSet metricSet, MetricSetDefinition setDef) {
        List<UserLevelMetricRowDTO> rows = new ArrayList<>();

        try {
            int numSamples = metricSet.getNumberSamples();
            int numDefinitions = setDef.getNumberDefinitions();
            LOGGER.info(String.format("[extractUserLevelMetricsTable] metricSet samples=%d, definition metrics=%d",
                numSamples, numDefinitions));

            // Pre-calculate metric indices
            int userLevelIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            int successesIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
            int failuresIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
            int failureRateIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURE_RATE);
            int avgSizeIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
            int avgSpeedIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
            int minDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR);
            int avgDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            int maxDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
            int busyUsersIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
            int resourceWaitIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
            int durStdDevIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);

            LOGGER.info(String.format("[extractUserLevelMetricsTable] Metric indices: " +
                "USER_LEVEL=%d, SUCCESSES=%d, FAILURES=%d, FAILURE_RATE=%d, SIZE_AVG=%d, AVG_SPEED=%d, " +
                "MIN_DUR=%d, AVG_DUR=%d, MAX_DUR=%d, BUSY_USERS=%d, WAIT_TIME=%d, DUR_STD_DEV=%d",
                userLevelIdx, successesIdx, failuresIdx, failureRateIdx, avgSizeIdx, avgSpeedIdx,
                minDurIdx, avgDurIdx, maxDurIdx, busyUsersIdx, resourceWaitIdx, durStdDevIdx));

            // Extract data for each sample
            for (int i = 0; i < numSamples; i++) {
                ISample sample = metricSet.getSample(i);

                // Log raw values for first sample
                if (i == 0) {
                    LOGGER.info(String.format("[extractUserLevelMetricsTable] First sample raw data: " +
                        "userLevel=%s, successes=%s, avgDur=%s",
                        userLevelIdx >= 0 ? sample.getMetric(userLevelIdx) : "N/A",
                        successesIdx >= 0 ? sample.getMetric(successesIdx) : "N/A",
                        avgDurIdx >= 0 ? sample.getMetric(avgDurIdx) : "N/A"));
                }

                UserLevelMetricRowDTO row = new UserLevelMetricRowDTO();

                // Extract user level from UserLevel object
                if (userLevelIdx >= 0) {
                    Object obj = sample.getMetric(userLevelIdx);
                    // The user-level metric holds a UserLevel object, not a number. Any other type
                    // leaves the row's user level unset.
                    if (obj instanceof UserLevel) {
                        row.setUserLevel(((UserLevel)obj).getValue().intValue());
                    }
                }

                // Extract other metrics (convert Object to double)
                if (successesIdx >= 0) {
                    row.setSuccesses((long) convertMetricToDouble(sample.getMetric(successesIdx)));
                }
                if (failuresIdx >= 0) {
                    row.setFailures((long) convertMetricToDouble(sample.getMetric(failuresIdx)));
                }
                if (failureRateIdx >= 0) {
                    row.setFailureRate(convertMetricToDouble(sample.getMetric(failureRateIdx)));
                }
                if (avgSizeIdx >= 0) {
                    row.setAvgSize((long) convertMetricToDouble(sample.getMetric(avgSizeIdx)));
                }
                if (avgSpeedIdx >= 0) {
                    row.setAvgSpeed(convertMetricToDouble(sample.getMetric(avgSpeedIdx)));
                }
                if (minDurIdx >= 0) {
                    // Example: a minimum of 350 ms is stored as 0.35.
                    row.setMinDur(convertMetricToDouble(sample.getMetric(minDurIdx)) / 1000.0); // Convert ms to seconds
                }
                if (avgDurIdx >= 0) {
                    row.setAvgDur(convertMetricToDouble(sample.getMetric(avgDurIdx)) / 1000.0);
                }
                if (maxDurIdx >= 0) {
                    row.setMaxDur(convertMetricToDouble(sample.getMetric(maxDurIdx)) / 1000.0);
                }
                if (busyUsersIdx >= 0) {
                    row.setBusyUsers(convertMetricToDouble(sample.getMetric(busyUsersIdx)));
                }
                if (resourceWaitIdx >= 0) {
                    row.setResourceWaitTime(convertMetricToDouble(sample.getMetric(resourceWaitIdx)) / 1000.0);
                }
                if (durStdDevIdx >= 0) {
                    row.setDurStdDev(convertMetricToDouble(sample.getMetric(durStdDevIdx)) / 1000.0);
                }

                rows.add(row);
            }

            LOGGER.info(String.format("[extractUserLevelMetricsTable] Extracted %d rows", rows.size()));
        } catch (Exception e) {
            LOGGER.warning("[extractUserLevelMetricsTable] Error: " + e.getMessage());
            e.printStackTrace();
        }

        return rows;
    }

    /**
     * Extracts time-series metrics table data.
     */
    private List<TimeSeriesDataPointDTO> extractTimeSeriesMetricsTable(IMetricSet metricSet, MetricSetDefinition setDef) {
        List<TimeSeriesDataPointDTO> rows = new ArrayList<>();

        try {
            int numSamples = metricSet.getNumberSamples();
            int numDefinitions = setDef.getNumberDefinitions();

            LOGGER.info(String.format("[extractTimeSeriesMetricsTable] metricSet samples=%d, definition metrics=%d",
                numSamples, numDefinitions));

            // Find indices for each metric we want to extract
            int elapsedTimeIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int successesIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
            int failuresIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
            int failureRateIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURE_RATE);
            int avgSizeIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
            int avgSpeedIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
            int minDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR);
            int avgDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            int maxDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);
            int busyUsersIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
            int resourceWaitIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
            int durStdDevIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);

            LOGGER.info(String.format("[extractTimeSeriesMetricsTable] Metric indices: ELAPSED_TIME=%d, SUCCESSES=%d, FAILURES=%d, AVG_DUR=%d, MIN_DUR=%d, MAX_DUR=%d",
                elapsedTimeIdx, successesIdx, failuresIdx, avgDurIdx, minDurIdx, maxDurIdx));

            // Extract all samples
            for (int i = 0; i < numSamples; i++) {
                ISample sample = metricSet.getSample(i);
                TimeSeriesDataPointDTO row = new TimeSeriesDataPointDTO();

                // Elapsed time (convert from milliseconds to seconds for display)
                if (elapsedTimeIdx >= 0) {
                    // The same millisecond value feeds both fields: 125000 ms gives 125.0 seconds
                    // and the text "2:05".
                    double elapsedMs = convertMetricToDouble(sample.getMetric(elapsedTimeIdx));
                    row.setElapsedTime(elapsedMs / 1000.0);  // Convert to seconds
                    // Casting to long drops the fractional milliseconds before formatting, so the
                    // text may trail the numeric field by under a second.
                    row.setElapsedTimeFormatted(formatElapsedTime((long)elapsedMs));
                }

                // Successes and failures
                if (successesIdx >= 0) {
                    // Counts and average size are truncated toward zero by the long cast, so 2.9
                    // becomes 2.
                    row.setSuccesses((long) convertMetricToDouble(sample.getMetric(successesIdx)));
                }
                if (failuresIdx >= 0) {
                    row.setFailures((long) convertMetricToDouble(sample.getMetric(failuresIdx)));
                }
                if (failureRateIdx >= 0) {
                    row.setFailureRate(convertMetricToDouble(sample.getMetric(failureRateIdx)));
                }

                // Size and speed
                if (avgSizeIdx >= 0) {
                    row.setAvgSize((long) convertMetricToDouble(sample.getMetric(avgSizeIdx)));
                }
                if (avgSpeedIdx >= 0) {
                    row.setAvgSpeed(convertMetricToDouble(sample.getMetric(avgSpeedIdx)));
                }

                // Duration metrics (convert from milliseconds to seconds for display)
                if (minDurIdx >= 0) {
                    // Durations, resource wait and standard deviation are milliseconds in the
                    // sample and seconds in the row; busy users, speed and failure rate are passed
                    // through unscaled.
                    row.setMinDur(convertMetricToDouble(sample.getMetric(minDurIdx)) / 1000.0);
                }
                if (avgDurIdx >= 0) {
                    row.setAvgDur(convertMetricToDouble(sample.getMetric(avgDurIdx)) / 1000.0);
                }
                if (maxDurIdx >= 0) {
                    row.setMaxDur(convertMetricToDouble(sample.getMetric(maxDurIdx)) / 1000.0);
                }

                // Additional metrics
                if (busyUsersIdx >= 0) {
                    row.setBusyUsers(convertMetricToDouble(sample.getMetric(busyUsersIdx)));
                }
                if (resourceWaitIdx >= 0) {
                    row.setResourceWaitTime(convertMetricToDouble(sample.getMetric(resourceWaitIdx)) / 1000.0);
                }
                if (durStdDevIdx >= 0) {
                    row.setDurStdDev(convertMetricToDouble(sample.getMetric(durStdDevIdx)) / 1000.0);
                }

                rows.add(row);
            }

            LOGGER.info(String.format("[extractTimeSeriesMetricsTable] Extracted %d rows", rows.size()));

        } catch (Exception e) {
            LOGGER.warning("[extractTimeSeriesMetricsTable] Error: " + e.getMessage());
            e.printStackTrace();
        }

        return rows;
    }

    /**
     * Extracts duration chart data (X: user level or elapsed time, Y: min, avg, max durations in seconds).
     */
    private List<ChartDataPointDTO> extractDurationChartData(IMetricSet metricSet, MetricSetDefinition setDef) {
        List<ChartDataPointDTO> points = new ArrayList<>();

        try {
            // Try to get user level first, fall back to elapsed time
            int xIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            if (xIdx < 0) {
                xIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            }

            int minDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR);
            int avgDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            int maxDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR);

            int numSamples = metricSet.getNumberSamples();

            for (int i = 0; i < numSamples; i++) {
                ISample sample = metricSet.getSample(i);
                // X stays 0.0 when neither USER_LEVEL nor ELAPSED_TIME exists, so all points share
                // one x position.
                double x = 0.0;

                if (xIdx >= 0) {
                    Object xObj = sample.getMetric(xIdx);
                    // A UserLevel value is used as is, but any other value is treated as elapsed
                    // milliseconds and divided by 1000, so a user-level metric stored as a plain
                    // Number would be shrunk a thousandfold.
                    if (xObj instanceof UserLevel) {
                        x = ((UserLevel) xObj).getValue().doubleValue();
                    } else {
                        x = convertMetricToDouble(xObj) / 1000.0; // Convert ms to seconds if elapsed time
                    }
                }

                // Missing duration metrics plot as 0.0 rather than being left out, which cannot be
                // told apart from a real zero duration.
                double minDur = minDurIdx >= 0 ? convertMetricToDouble(sample.getMetric(minDurIdx)) / 1000.0 : 0.0;
                double avgDur = avgDurIdx >= 0 ? convertMetricToDouble(sample.getMetric(avgDurIdx)) / 1000.0 : 0.0;
                double maxDur = maxDurIdx >= 0 ? convertMetricToDouble(sample.getMetric(maxDurIdx)) / 1000.0 : 0.0;

                points.add(new ChartDataPointDTO(x, minDur, avgDur, maxDur));
            }

        } catch (Exception e) {
            LOGGER.warning("[extractDurationChartData] Error: " + e.getMessage());
        }

        return points;
    }

    /**
     * Extracts failures and failure rate chart data.
     * X-axis: User Level or Elapsed Time (seconds)
     * Y1-axis: Failures (count)
     * Y2-axis: Failure Rate
     */
    private List<ChartDataPointDTO> extractFailuresChartData(IMetricSet metricSet, MetricSetDefinition setDef) {
        List<ChartDataPointDTO> points = new ArrayList<>();

        try {
            // Try to get user level first, fall back to elapsed time
            int xIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            if (xIdx < 0) {
                xIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            }

            int failuresIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
            int failureRateIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURE_RATE);

            int numSamples = metricSet.getNumberSamples();

            for (int i = 0; i < numSamples; i++) {
                ISample sample = metricSet.getSample(i);
                double x = 0.0;

                if (xIdx >= 0) {
                    Object xObj = sample.getMetric(xIdx);
                    if (xObj instanceof UserLevel) {
                        x = ((UserLevel) xObj).getValue().doubleValue();
                    } else {
                        x = convertMetricToDouble(xObj) / 1000.0; // Convert ms to seconds if elapsed time
                    }
                }

                // Failures are kept as a double count, and failure rate is passed through
                // unscaled, unlike the duration values.
                double failures = failuresIdx >= 0 ? convertMetricToDouble(sample.getMetric(failuresIdx)) : 0.0;
                double failureRate = failureRateIdx >= 0 ? convertMetricToDouble(sample.getMetric(failureRateIdx)) : 0.0;

                // This three-value constructor differs from the four-value form used by the
                // duration and waiting charts, so the series order is x, failures, failure rate.
                points.add(new ChartDataPointDTO(x, failures, failureRate));
            }

        } catch (Exception e) {
            LOGGER.warning("[extractFailuresChartData] Error: " + e.getMessage());
        }

        return points;
    }

    /**
     * Extracts waiting users chart data.
     * X-axis: User Level or Elapsed Time (seconds)
     * Y1-axis: Resource Average Wait Time (seconds)
     * Y2-axis: Average Duration (seconds)
     * Y3-axis: Busy Users (count)
     */
    private List<ChartDataPointDTO> extractWaitingUsersChartData(IMetricSet metricSet, MetricSetDefinition setDef) {
        List<ChartDataPointDTO> points = new ArrayList<>();

        try {
            // Try to get user level first, fall back to elapsed time
            int xIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            if (xIdx < 0) {
                xIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            }

            int busyUsersIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
            int resourceWaitIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
            int avgDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);

            int numSamples = metricSet.getNumberSamples();

            for (int i = 0; i < numSamples; i++) {
                ISample sample = metricSet.getSample(i);
                double x = 0.0;

                if (xIdx >= 0) {
                    Object xObj = sample.getMetric(xIdx);
                    if (xObj instanceof UserLevel) {
                        x = ((UserLevel) xObj).getValue().doubleValue();
                    } else {
                        x = convertMetricToDouble(xObj) / 1000.0; // Convert ms to seconds if elapsed time
                    }
                }

                // Wait time and average duration are converted from ms to seconds, but busy users
                // is a count and stays unscaled.
                double resourceWait = resourceWaitIdx >= 0 ? convertMetricToDouble(sample.getMetric(resourceWaitIdx)) / 1000.0 : 0.0;
                double avgDur = avgDurIdx >= 0 ? convertMetricToDouble(sample.getMetric(avgDurIdx)) / 1000.0 : 0.0;
                double busyUsers = busyUsersIdx >= 0 ? convertMetricToDouble(sample.getMetric(busyUsersIdx)) : 0.0;

                // Argument order sets which series each value lands in: wait time, then average
                // duration, then busy users.
                points.add(new ChartDataPointDTO(x, resourceWait, avgDur, busyUsers));
            }

        } catch (Exception e) {
            LOGGER.warning("[extractWaitingUsersChartData] Error: " + e.getMessage());
        }

        return points;
    }

    /**
     * Formats elapsed time in H:MM:SS format, or M:SS when under an hour.
     */
    private String formatElapsedTime(long elapsedMs) {
        // Integer division drops partial seconds: 3725999 ms gives 3725 s, shown as "1:02:05";
        // 59999 ms gives "0:59". Negative input yields negative fields.
        long totalSeconds = elapsedMs / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        // Hours appear only when at least one full hour has passed; minutes are then zero-padded
        // to two digits.
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    /**
     * Extracts scatter plot data from PAGE_DURATION_DETAIL metrics.
     * X-axis: Elapsed time in seconds
     * Y-axis: Request duration in seconds
     */
    private List<ScatterPlotPointDTO> extractScatterPlotData(IMetricSet metricSet, MetricSetDefinition setDef, LoadtestAnalysisFacade analysis) {
        List<ScatterPlotPointDTO> points = new ArrayList<>();

        try {
            // Check if metric set has PAGE_DURATION_DETAIL metric in definition
            int durationDetailIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);

            LOGGER.info(String.format("[extractScatterPlotData] Looking for PAGE_DURATION_DETAIL in setDef=%s, found at index=%d",
                setDef.getSetId(), durationDetailIdx));

            // A set without PAGE_DURATION_DETAIL returns an empty list before the summary lookup
            // is built, avoiding that cost.
            if (durationDetailIdx < 0) {
                LOGGER.info("[extractScatterPlotData] PAGE_DURATION_DETAIL metric not found in set definition");
                return points;
            }

            // Build lookup map of user count by timestamp
            Map<Long, Integer> userCountByTime = buildUserCountLookup(analysis);

            // Extract duration detail data from each sample
            int numSamples = metricSet.getNumberSamples();
            LOGGER.info(String.format("[extractScatterPlotData] Processing %d samples", numSamples));

            int detailMetricCount = 0;
            for (int i = 0; i < numSamples; i++) {
                ISample sample = metricSet.getSample(i);

                Object detailObj = sample.getMetric(durationDetailIdx);
                if (detailObj instanceof DurationDetailMetric) {
                    detailMetricCount++;
                    DurationDetailMetric detail = (DurationDetailMetric) detailObj;

                    // Process each detail point
                    int numDetails = detail.getNumberDetails();

                    // Only the first sample is logged in detail to keep the log short; later
                    // samples with or without detail metrics are only counted.
                    if (i == 0) {
                        LOGGER.info(String.format("[extractScatterPlotData] First sample has DurationDetailMetric with %d detail points", numDetails));
                    }

                    for (int j = 0; j < numDetails; j++) {
                        // Detail timestamps and durations are ints in milliseconds; dividing by
                        // 1000.0 keeps fractions, so 1500 ms plots as 1.5 s.
                        int timestampMs = detail.getTimestamp(j);
                        int durationMs = detail.getDuration(j);

                        // Find user count at this timestamp
                        int userCount = findUserCountAtTime(userCountByTime, timestampMs);

                        // Create scatter plot point (convert ms to seconds)
                        double elapsedSec = timestampMs / 1000.0;
                        double durationSec = durationMs / 1000.0;

                        // Every point is built with the last flag set to true; the caller gets no
                        // points with it false from this method.
                        points.add(new ScatterPlotPointDTO(elapsedSec, durationSec, userCount, true));
                    }
                } else if (i == 0 && detailObj != null) {
                    LOGGER.info(String.format("[extractScatterPlotData] First sample metric at idx %d is type %s, not DurationDetailMetric",
                        durationDetailIdx, detailObj.getClass().getName()));
                } else if (i == 0) {
                    LOGGER.info(String.format("[extractScatterPlotData] First sample metric at idx %d is null", durationDetailIdx));
                }
            }

            LOGGER.info(String.format("[extractScatterPlotData] Found %d samples with DurationDetailMetric, extracted %d scatter plot points",
                detailMetricCount, points.size()));

        } catch (Exception e) {
            LOGGER.warning("[extractScatterPlotData] Error extracting scatter plot data: " + e.getMessage());
            e.printStackTrace();
        }

        return points;
    }

    /**
     * Builds a lookup map of timestamp to user count from the loadtest summary metrics.
     */
    private Map<Long, Integer> buildUserCountLookup(LoadtestAnalysisFacade analysis) {
        Map<Long, Integer> userCountByTime = new HashMap<>();

        try {
            // Get the loadtest summary metric set
            LoadtestResult result = analysis.getResult();
            MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
            IMetricSet summarySet = result.getMetricSetMap().getSet(summaryDef.getSetId());

            // Find indices for elapsed time and total users metrics
            int timeIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int usersIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

            // The indices are checked before the set is used, and a missing set yields an empty
            // map rather than an exception.
            if (timeIdx >= 0 && usersIdx >= 0 && summarySet != null) {
                int numSamples = summarySet.getNumberSamples();

                for (int i = 0; i < numSamples; i++) {
                    ISample sample = summarySet.getSample(i);

                    Object timeObj = sample.getMetric(timeIdx);
                    Object usersObj = sample.getMetric(usersIdx);

                    if (timeObj != null && usersObj != null) {
                        // The casts assume both metrics are Numbers; any other type throws, the
                        // catch logs only at fine level, and the map built so far is returned
                        // partly filled, silently lowering user-count accuracy.
                        long timeMs = ((Number) timeObj).longValue();
                        int users = ((Number) usersObj).intValue();
                        // A repeated elapsed time overwrites the earlier entry, so the last sample
                        // at that time wins.
                        userCountByTime.put(timeMs, users);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.fine("[buildUserCountLookup] Error building user count lookup: " + e.getMessage());
        }

        return userCountByTime;
    }

    /**
     * Finds the user count at a specific timestamp, using the closest available data point.
     */
    private int findUserCountAtTime(Map<Long, Integer> userCountByTime, int timestampMs) {
        // An empty lookup, which buildUserCountLookup returns on any failure or when the summary
        // set lacks ELAPSED_TIME or TOTAL_USERS, makes every point report zero users rather than
        // failing.
        if (userCountByTime.isEmpty()) {
            return 0;
        }

        // Find closest timestamp
        Long closestTime = null;
        long minDiff = Long.MAX_VALUE;

        // This is a linear scan over every summary sample for each lookup, so the scatter plot
        // costs samples times detail points; a sorted map with floor and ceiling lookups would
        // change tie handling, so keep the same nearest rule if it is replaced.
        for (Long time : userCountByTime.keySet()) {
            long diff = Math.abs(time - timestampMs);
            if (diff < minDiff) {
                minDiff = diff;
                closestTime = time;
            }
        }

        // Ties keep the first key met in HashMap iteration order, so with two equally distant
        // timestamps the result is not fixed by time order. A lookup with no exact match returns
        // the nearest sample, earlier or later; with samples at 0 and 10000 ms, a target of 6000
        // ms takes the 10000 ms count.
        return closestTime != null ? userCountByTime.get(closestTime) : 0;
    }

    /**
     * Extracts errors for a page transaction from all loadtest errors.
     * Filters errors by matching PlaybackError.metricSetId to WebPage's transactions.
     */
    private List<PageErrorDTO> extractPageErrors(
            PageAnalysisFacade page,
            LoadtestAnalysisFacade analysis,
            LoadtestResult result) {

        List<PageErrorDTO> pageErrors = new ArrayList<>();

        try {
            // Get all HttpTransaction objects in this WebPage
            WebPage webPage = page.getPage();
            List<HttpTransaction> pageTransactions = webPage.getTransactions();

            // Get all errors from the loadtest
            List<ErrorModel> allErrors = analysis.getErrors();

            if (allErrors == null || allErrors.isEmpty()) {
                LOGGER.fine("[extractPageErrors] No errors in test");
                return pageErrors;
            }

            // Build user count lookup for correlation
            Map<Long, Integer> userCountByTime = buildUserCountLookup(analysis);

            // Filter errors that belong to this page
            for (ErrorModel errorModel : allErrors) {
                com.webperfcenter.util.Error error = errorModel.getError();

                if (error instanceof PlaybackError) {
                    PlaybackError playbackError = (PlaybackError) error;
                    int errorMetricSetId = playbackError.getMetricSetId();

                    // Check if this error's transaction is in the page
                    HttpTransaction errorTxn = result.findTransaction(errorMetricSetId);
                    // Matching relies on List.contains, and so on HttpTransaction.equals; an error
                    // whose metric set id does not resolve to a transaction is skipped, not
                    // attributed to the page.
                    if (errorTxn != null && pageTransactions.contains(errorTxn)) {
                        // Extract error data
                        long timestamp = errorModel.getTime();
                        // The time is passed to DateUtil as is; the displayed string and the raw
                        // timestamp stored in the DTO come from the same value, so sorting by
                        // timestamp keeps the formatted strings in display order.
                        String timestampFormatted = DateUtil.toElapsedTimeString(timestamp, 1);
                        String errorType = extractErrorType(errorModel.getDescription());
                        String message = errorModel.getDescription();
                        String url = playbackError.getURL(result);

                        // Find user count at error time
                        int userLevel = findUserCountAtTime(userCountByTime, (int) timestamp);

                        // Determine if warning (based on error message)
                        boolean isWarning = message != null && message.toLowerCase().contains("warning");

                        pageErrors.add(new PageErrorDTO(
                            timestamp,
                            timestampFormatted,
                            errorType,
                            message,
                            url,
                            userLevel,
                            isWarning
                        ));
                    }
                }
            }

            // Sort by timestamp
            pageErrors.sort((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));

        } catch (Exception e) {
            LOGGER.warning("[extractPageErrors] Error extracting page errors: " + e.getMessage());
            e.printStackTrace();
        }

        return pageErrors;
    }

    /**
     * Extracts errors specific to a transaction.
     */
    private List<PageErrorDTO> extractTransactionErrors(
            TransactionAnalysisFacade txn,
            LoadtestAnalysisFacade analysis,
            LoadtestResult result) {

        List<PageErrorDTO> txnErrors = new ArrayList<>();

        try {
            // Get the HttpTransaction from the facade
            HttpTransaction targetHttpTxn = txn.getTransaction();
            // A facade without a transaction returns an empty list before errors are read or the
            // user lookup is built.
            if (targetHttpTxn == null) {
                LOGGER.fine("[extractTransactionErrors] Transaction has no HttpTransaction");
                return txnErrors;
            }

            // Get all errors from loadtest
            List<ErrorModel> allErrors = analysis.getErrors();
            if (allErrors == null || allErrors.isEmpty()) {
                LOGGER.fine("[extractTransactionErrors] No errors in test");
                return txnErrors;
            }

            // Build user count lookup for correlation
            Map<Long, Integer> userCountByTime = buildUserCountLookup(analysis);

            // Find all errors matching this transaction
            for (ErrorModel errorModel : allErrors) {
                com.webperfcenter.util.Error error = errorModel.getError();

                if (error instanceof PlaybackError) {
                    PlaybackError playbackError = (PlaybackError) error;
                    int errorMetricSetId = playbackError.getMetricSetId();

                    // Check if this error's transaction matches by comparing directly
                    HttpTransaction errorTxn = result.findTransaction(errorMetricSetId);
                    // Unlike the page variant, this compares one transaction with equals, so an
                    // error counts only for the exact transaction object it resolves to.
                    if (errorTxn != null && errorTxn.equals(targetHttpTxn)) {
                        // This error is for our transaction

                        long timestamp = errorModel.getTime();
                        String timestampFormatted = DateUtil.toElapsedTimeString(timestamp, 1);
                        String errorType = extractErrorType(errorModel.getDescription());
                        String message = errorModel.getDescription();
                        String url = playbackError.getURL(result);

                        // Find user count at error time
                        int userLevel = findUserCountAtTime(userCountByTime, (int) timestamp);

                        // Determine if warning
                        boolean isWarning = message != null && message.toLowerCase().contains("warning");

                        txnErrors.add(new PageErrorDTO(
                            timestamp,
                            timestampFormatted,
                            errorType,
                            message,
                            url,
                            userLevel,
                            isWarning
                        ));
                    }
                }
            }

            // Sort by timestamp
            txnErrors.sort((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));

            LOGGER.fine(String.format("[extractTransactionErrors] Found %d errors for transaction", txnErrors.size()));

        } catch (Exception e) {
            LOGGER.warning("[extractTransactionErrors] Error extracting transaction errors: " + e.getMessage());
            e.printStackTrace();
        }

        return txnErrors;
    }

    /**
     * Extracts error type from error description.
     * E.g., "HTTP 404", "Timeout", "SSL Error"
     */
    private String extractErrorType(String description) {
        // Null and empty descriptions both map to the generic label so the error table never shows
        // a blank type.
        if (description == null || description.isEmpty()) {
            return "Error";
        }

        // Try to extract HTTP error codes
        if (description.contains("HTTP")) {
            // Look for patterns like "HTTP 404" or "HTTP 500"
            Pattern pattern = Pattern.compile("HTTP\\s*(\\d{3})");
            Matcher matcher = pattern.matcher(description);
            if (matcher.find()) {
                return "HTTP " + matcher.group(1);
            }
        }

        // Common error types
        String lowerDesc = description.toLowerCase();
        // Checks run in order and the first match wins, so a description mentioning both timeout
        // and SSL is reported as Timeout.
        if (lowerDesc.contains("timeout")) {
            return "Timeout";
        }
        if (lowerDesc.contains("connection refused")) {
            return "Connection Refused";
        }
        if (lowerDesc.contains("connection reset")) {
            return "Connection Reset";
        }
        if (lowerDesc.contains("ssl") || lowerDesc.contains("certificate")) {
            return "SSL Error";
        }
        if (lowerDesc.contains("dns")) {
            return "DNS Error";
        }

        // Default: descriptions over 30 chars are cut to 27 chars plus "..."
        if (description.length() > 30) {
            return description.substring(0, 27) + "...";
        }
        return description;
    }

    /**
     * Build an error summary list from PageErrors.
     * Groups by error description, sorts by count descending.
     *
     * @param pageErrors List of PageErrors
     * @return List of error summaries
     */
    private List<ErrorSummaryDTO> createErrorSummaryFromPageErrors(List<PageErrorDTO> pageErrors) {
        List<ErrorSummaryDTO> errorSummaries = new ArrayList<>();

        if (pageErrors == null || pageErrors.isEmpty()) {
            return errorSummaries;
        }

        // Group by error description (message)
        Map<String, Integer> errorCounts = new LinkedHashMap<>();
        for (PageErrorDTO error : pageErrors) {
            String desc = error.getMessage();
            // Null and empty messages are counted together under one shared label, so they form a
            // single summary row.
            if (desc == null || desc.isEmpty()) {
                desc = "Unknown Error";
            }
            int count = errorCounts.getOrDefault(desc, 0);
            errorCounts.put(desc, count + 1);
        }

        List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(errorCounts.entrySet());
        // List.sort is stable, so messages with equal counts keep the order they were first seen
        // in, which the LinkedHashMap preserves.
        sortedEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        // Compute percentage relative to the total number of PageErrors
        int totalErrors = pageErrors.size();
        for (Map.Entry<String, Integer> entry : sortedEntries) {
            String errorDescription = entry.getKey();
            int count = entry.getValue();
            // Percentages are of all PageErrors, so the rows add up to 100: 3 of 8 errors gives
            // 37.5. The zero guard cannot trigger after the empty check above, but it keeps the
            // division safe.
            double percentage = totalErrors > 0 ? (count / (double) totalErrors) * 100.0 : 0.0;
            errorSummaries.add(new ErrorSummaryDTO(errorDescription, count, percentage));
        }

        return errorSummaries;
    }

    /**
     * Computes a default duration threshold for capacity analysis.
     * Uses the largest test-case duration goal when configured; falls back to 2000 ms.
     * Ignores NoPageDurationGoal goals.
     */
    private int computeDefaultDurationThresholdMs(LoadtestResult result) {
        final int FALLBACK_MS = 2000;
        int maxGoalMs = 0;
        try {
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            for (ProfileEntryAnalysisFacade entry : analysis.getProfileEntries()) {
                ITestcase testcase = entry.getProfileEntry().getITestcase();
                PageDurationGoal goal = testcase.getDefaultDurationGoal();
                // Test cases without a goal, or with the explicit "no goal" marker, are skipped so
                // they cannot lower or set the threshold.
                if (goal == null || goal instanceof NoPageDurationGoal) continue;
                int ms = goal.getMaxDuration();
                if (ms > maxGoalMs) maxGoalMs = ms;
            }
        } catch (Exception e) {
            LOGGER.warning("Could not derive duration threshold from test-case goals: " + e.getMessage());
        }
        // If reading the goals fails partway, the largest goal found before the failure is still
        // used. Only when no positive goal was seen does this return 2000 ms.
        return maxGoalMs > 0 ? maxGoalMs : FALLBACK_MS;
    }

    /**
     * Transform to Estimated Capacity DTO
     * Analyzes how many concurrent users the system can handle while staying within
     * configured performance thresholds (duration and error rate).
     *
     * @param loadtestResult LoadtestResult to analyze
     * @param durationThresholdMs Maximum acceptable duration in milliseconds (null = use test-case goal, or 2000 as fallback)
     * @param errorThresholdPercent Maximum acceptable error rate percentage (null = 5.0)
     * @param analysisMetric Which metric to analyze: "average", "max", or "min"
     * @return EstimatedCapacityDTO with capacity analysis results
     */
    public EstimatedCapacityDTO transformToEstimatedCapacity(Object loadtestResult,
                                                             Double durationThresholdMs,
                                                             Double errorThresholdPercent,
                                                             String analysisMetric) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;

            // intValue truncates the caller's threshold, so 1500.9 ms becomes 1500 ms.
            int durationThreshold = (durationThresholdMs != null)
                    ? durationThresholdMs.intValue()
                    : computeDefaultDurationThresholdMs(result);
            double errorThreshold = (errorThresholdPercent != null) ? errorThresholdPercent : 5.0;
            // The raw metric string is kept for the settings as given; only the switch below
            // lowercases it.
            String metric = (analysisMetric != null) ? analysisMetric : "average";

            // Create capacity DTO
            EstimatedCapacityDTO capacityDTO = new EstimatedCapacityDTO();

            // Set settings
            EstimatedCapacityDTO.CapacitySettings settings = new EstimatedCapacityDTO.CapacitySettings(
                durationThreshold, errorThreshold, metric
            );
            capacityDTO.setSettings(settings);

            // Get test summary metrics
            MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
            IMetricSet summarySet = summaryDef != null ? result.getMetricSetMap().getSet(summaryDef.getSetId()) : null;

            if (summaryDef == null || summarySet == null) {
                LOGGER.warning("No test summary metrics found in LoadtestResult for capacity analysis");
                return capacityDTO;
            }

            // Get all user levels that have samples in the test
            List<UserLevel> applicableLevels = extractUserLevelsFromTestPlan(result);
            if (applicableLevels.isEmpty()) {
                LOGGER.warning("No user levels have samples in this test for capacity analysis");
                return capacityDTO;
            }

            LOGGER.info(String.format("Capacity analysis: %d user levels, threshold=%dms, errorThreshold=%.1f%%, metric=%s",
                applicableLevels.size(), durationThreshold, errorThreshold, metric));

            // The aggregated definition is built from the summary definition, and the factory adds
            // the user-level column at the end. That is why the user level is read from the last
            // index below.
            MetricSetDefinition aggregatedDef = new MetricSetDefinition(0, summaryDef);
            UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(applicableLevels);
            IMetricSet aggregatedSet = factory.createMergedMetricSet(aggregatedDef, summarySet, result);

            if (aggregatedSet == null || aggregatedSet.getNumberSamples() == 0) {
                LOGGER.warning("User-level aggregation produced no data for capacity analysis");
                return capacityDTO;
            }

            // Determine which duration metric to use based on analysisMetric parameter
            MetricDefinition durationMetricDef;
            // Matching ignores case, and any unrecognised value silently analyses the average page
            // duration.
            switch (metric.toLowerCase()) {
                case "max":
                    durationMetricDef = PredefinedMetricDefinition.MAX_PAGE_DUR;
                    break;
                case "min":
                    durationMetricDef = PredefinedMetricDefinition.MIN_PAGE_DUR;
                    break;
                case "average":
                default:
                    durationMetricDef = PredefinedMetricDefinition.AVG_PAGE_DUR;
                    break;
            }

            // Find indices for required metrics; the user level is the last column
            final int numColumns = aggregatedDef.getNumberDefinitions();
            final int userLevelIndex = numColumns - 1;

            int durationIndex = aggregatedDef.findDefinitionIndex(durationMetricDef);
            int failureRateIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
            int failedPagesIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_FAILED);
            int totalPagesIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);

            // Failure-rate columns are optional, but without the chosen duration column no level
            // can be judged, so the settings-only DTO is returned.
            if (durationIndex == -1) {
                LOGGER.warning("Could not find duration metric (" + metric + ") in aggregated data");
                return capacityDTO;
            }

            // Process each aggregated sample (one per user level)
            List<EstimatedCapacityDTO.UserLevelCapacityResult> userLevelResults = new ArrayList<>();
            Integer lastPassedLevel = null;
            Double lastPassedDuration = null;
            Integer firstFailedLevel = null;
            Double firstFailedDuration = null;

            List<ISample> samples = aggregatedSet.getSampleList();
            for (ISample sample : samples) {
                Object userLevelObj = sample.getMetric(userLevelIndex);
                // Rows whose last column is not a UserLevel are left out of the results entirely.
                if (userLevelObj == null || !(userLevelObj instanceof UserLevel)) {
                    continue;
                }

                int userLevel = ((UserLevel) userLevelObj).getValue();

                // Skip level 0 (no users)
                if (userLevel == 0) {
                    continue;
                }

                // Extract duration metric
                Object durationObj = sample.getMetric(durationIndex);
                // A missing duration counts as 0 ms, which always passes the duration threshold.
                double durationMs = (durationObj != null) ? ((Number) durationObj).doubleValue() : 0.0;

                // Calculate error rate from pre-computed fields
                double errorRate = 0.0;
                // PAGE_FAILURE_RATE takes precedence. The failed and completed counts are only
                // consulted when that column is absent, and with neither source the error rate
                // stays 0.
                if (failureRateIndex >= 0) {
                    // Use PAGE_FAILURE_RATE if available
                    Object failureRateObj = sample.getMetric(failureRateIndex);
                    if (failureRateObj != null) {
                        // The stored rate is a fraction, so 0.03 becomes 3.0 and can be compared
                        // with the percent threshold.
                        errorRate = ((Number) failureRateObj).doubleValue() * 100.0; // Convert to percentage
                    }
                } else if (failedPagesIndex >= 0 && totalPagesIndex >= 0) {
                    // Calculate from PAGES_FAILED and PAGES_COMPLETED
                    Object failedObj = sample.getMetric(failedPagesIndex);
                    Object totalObj = sample.getMetric(totalPagesIndex);
                    if (failedObj != null && totalObj != null) {
                        double failed = ((Number) failedObj).doubleValue();
                        double completed = ((Number) totalObj).doubleValue();
                        // Failed pages are not part of the completed count, so attempts are their
                        // sum: 2 failed and 98 completed gives 2.0%.
                        double totalAttempts = failed + completed;
                        errorRate = totalAttempts > 0 ? (failed / totalAttempts) * 100.0 : 0.0;
                    }
                }

                // Check if this user level passes both thresholds
                boolean durationPassed = durationMs <= durationThreshold;
                boolean errorPassed = errorRate <= errorThreshold;

                // Create result for this user level
                EstimatedCapacityDTO.UserLevelCapacityResult levelResult =
                    new EstimatedCapacityDTO.UserLevelCapacityResult(
                        userLevel, durationMs, errorRate, durationPassed, errorPassed
                    );
                userLevelResults.add(levelResult);

                // Track passed/failed levels
                if (durationPassed && errorPassed) {
                    // This level passed both thresholds
                    lastPassedLevel = userLevel;
                    lastPassedDuration = durationMs;
                } else {
                    // This level failed (at least one threshold exceeded)
                    if (firstFailedLevel == null) {
                        // First failure
                        firstFailedLevel = userLevel;
                        firstFailedDuration = durationMs;
                    }
                    // Continue checking remaining levels in case some pass
                }

                LOGGER.info(String.format(
                    "User level %d: duration=%.2fms (%s), errorRate=%.2f%% (%s), status=%s",
                    userLevel,
                    durationMs, durationPassed ? "PASS" : "FAIL",
                    errorRate, errorPassed ? "PASS" : "FAIL",
                    (durationPassed && errorPassed) ? "PASSED" : "FAILED"
                ));
            }

            // Set capacity results
            // The last passing level is used for both min and max capacity
            capacityDTO.setMinCapacity(lastPassedLevel);
            capacityDTO.setMinCapacityDurationMs(lastPassedDuration);
            capacityDTO.setMaxCapacity(lastPassedLevel);
            capacityDTO.setMaxCapacityDurationMs(lastPassedDuration);
            capacityDTO.setExceededCapacity(firstFailedLevel);
            capacityDTO.setExceededCapacityDurationMs(firstFailedDuration);
            capacityDTO.setUserLevelResults(userLevelResults);

            LOGGER.info(String.format(
                "Capacity analysis complete: minCapacity=%s, maxCapacity=%s, exceededCapacity=%s",
                lastPassedLevel, lastPassedLevel, firstFailedLevel
            ));

            return capacityDTO;

        } catch (Exception e) {
            LOGGER.severe("Failed to transform estimated capacity: " + e.getMessage());
            e.printStackTrace();
            // Every failure, including a bad cast of the argument, reaches the caller as a
            // RuntimeException that wraps the cause.
            throw new RuntimeException("Estimated capacity transformation failed", e);
        }
    }

    /**
     * Transform to Error Instances DTO
     * Returns paginated list of individual errors at timestamps.
     * If description is null or empty, returns ALL errors paginated.
     *
     * @param loadtestResult LoadtestResult to analyze
     * @param description Filter by this error description, or null/empty for all errors
     * @param page Page number (0-based)
     * @param pageSize Number of items per page
     * @return ErrorInstancesResponseDTO with paginated error instances
     */
    public ErrorInstancesResponseDTO transformToErrorInstances(Object loadtestResult,
                                                               String description,
                                                               int page,
                                                               int pageSize) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            List<com.webperfcenter.util.Error> allErrors = result.getErrors();

            // Create analysis facade for user level queries
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            // Filter and build ALL error instances
            List<ErrorInstanceDTO> instances = new ArrayList<>();
            for (int i = 0; i < allErrors.size(); i++) {
                com.webperfcenter.util.Error err = allErrors.get(i);
                String longDesc = err.getLongDescription();
                // The long description is preferred, and the filter compares against that same
                // chosen text. Callers must therefore pass the long form whenever one exists.
                String desc = (longDesc != null && !longDesc.isEmpty()) ? longDesc : err.getDescription();

                // Filter by description if specified
                if (description != null && !description.isEmpty()) {
                    if (!description.equals(desc)) {
                        continue;
                    }
                }

                ErrorInstanceDTO dto = new ErrorInstanceDTO();
                // The index is the position in the unfiltered getErrors() list. It is set before
                // filtering and sorting, so it stays valid as the errorIndex argument of
                // transformToErrorDetail.
                dto.setIndex(i);

                long ts = err.getTime() - result.getStartTime();
                dto.setTimestamp(ts);
                dto.setTimestampFormatted(formatElapsedTime(ts));
                dto.setDescription(desc != null ? desc : "");
                dto.setWarning(err.isWarningOnly());

                // Populate PlaybackError-specific fields
                if (err instanceof PlaybackError) {
                    PlaybackError pe = (PlaybackError) err;
                    String url = pe.getURL(result);
                    dto.setUrl(url != null ? url : "");

                    if (pe.hasDetailedPageInformation() && pe.getRequest() != null) {
                        if (pe.getRequest().getRequestLine() != null) {
                            dto.setMethod(pe.getRequest().getRequestLine().getMethodString());
                        }
                        if (pe.getResponse() != null) {
                            // A response without a status line is reported as status 0.
                            dto.setHttpStatus(pe.getResponse().getStatusLine() != null ? pe.getResponse().getStatusLine().getStatusCode() : 0);
                        }
                    }

                    dto.setHasDetail(pe.hasDetailedPageInformation());
                }

                // Enrich with user level at the time of error
                dto.setUserLevel(analysis.getUsersAtTime(ts));

                instances.add(dto);
            }

            // Sort by timestamp
            instances.sort(Comparator.comparingLong(ErrorInstanceDTO::getTimestamp));

            // Apply pagination directly to error instances
            int totalCount = instances.size();
            // Page numbering starts at 0. Page 2 with a size of 25 covers items 50 to 74, and a
            // page past the end yields an empty list rather than an error.
            int fromIndex = page * pageSize;
            int toIndex = Math.min(fromIndex + pageSize, totalCount);

            List<ErrorInstanceDTO> paged;
            if (fromIndex < totalCount) {
                paged = instances.subList(fromIndex, toIndex);
            } else {
                paged = Collections.emptyList();
            }

            // subList is a view of instances, so it is copied into a standalone list. The total
            // count is for all matches, not just this page.
            return new ErrorInstancesResponseDTO(new ArrayList<>(paged), totalCount, description);

        } catch (Exception e) {
            LOGGER.severe("[transformToErrorInstances] Failed: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Error instances transformation failed", e);
        }
    }

    /**
     * Transform to Error Detail DTO
     * Returns full HTTP request/response details for a single error instance.
     *
     * @param loadtestResult LoadtestResult to analyze
     * @param errorIndex Index of the error in the result's error list
     * @return ErrorDetailDTO with full HTTP details
     */
    public ErrorDetailDTO transformToErrorDetail(Object loadtestResult, int errorIndex) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            List<com.webperfcenter.util.Error> allErrors = result.getErrors();

            // Validate index
            if (errorIndex < 0 || errorIndex >= allErrors.size()) {
                ErrorDetailDTO dto = new ErrorDetailDTO();
                dto.setHasDetail(false);
                dto.setNoDetailMessage("Error index " + errorIndex + " is out of range.");
                return dto;
            }

            com.webperfcenter.util.Error err = allErrors.get(errorIndex);

            if (!(err instanceof PlaybackError)) {
                ErrorDetailDTO dto = new ErrorDetailDTO();
                dto.setHasDetail(false);
                dto.setNoDetailMessage("No HTTP detail available for this error type.");
                return dto;
            }

            PlaybackError pe = (PlaybackError) err;

            if (!pe.hasDetailedPageInformation()) {
                ErrorDetailDTO dto = new ErrorDetailDTO();
                dto.setHasDetail(false);
                dto.setNoDetailMessage("No HTTP detail was captured for this error. "
                    + "Enable 'Save Error Page Information' in test settings to capture request/response data.");
                return dto;
            }

            ErrorDetailDTO dto = new ErrorDetailDTO();
            dto.setHasDetail(true);

            // --- BrowserStepError: URL + screenshot + HTML ---
            if (pe instanceof BrowserStepError) {
                BrowserStepError bse = (BrowserStepError) pe;

                dto.setRequestLine(bse.getURL(result));

                byte[] screenshot = bse.getScreenshot();
                // Screenshots larger than 393216 bytes are dropped entirely rather than truncated.
                // At that limit the Base64 text is 524288 characters.
                if (screenshot != null && screenshot.length <= 393216) {
                    dto.setScreenshotBase64(Base64.getEncoder().encodeToString(screenshot));
                }

                String html = bse.getHTML();
                if (html != null) {
                    // HTML is cut at 50000 characters, and the flag tells the client the text is
                    // incomplete.
                    if (html.length() > MAX_RESPONSE_CONTENT_CHARS) {
                        dto.setResponseContent(html.substring(0, MAX_RESPONSE_CONTENT_CHARS));
                        dto.setResponseContentTruncated(true);
                    } else {
                        dto.setResponseContent(html);
                    }
                }

                // Browser step errors return here, so they never carry request fields,
                // substitutions or an original transaction.
                return dto;
            }

            // --- Standard PlaybackError: HTTP Request/Response ---

            // Request
            HttpRequest req = pe.getRequest();
            if (req != null) {
                if (req.getRequestLine() != null) {
                    dto.setRequestLine(req.getRequestLine().getMethodString() + " " + req.getRequestLine().getUrlString());
                } else {
                    dto.setRequestLine("");
                }
                dto.setRequestHeaders(headersToText(req.getHeaders() != null ? req.getHeaders().getHeaderStrings() : new String[0]));

                // Reading one character past the 50000 limit is what reveals that the body was
                // longer. The extra character is then removed below.
                String reqBody = req.getTextContent(MAX_RESPONSE_CONTENT_CHARS + 1);
                if (reqBody == null) reqBody = "";
                boolean reqTruncated = reqBody.length() > MAX_RESPONSE_CONTENT_CHARS;
                if (reqTruncated) {
                    reqBody = reqBody.substring(0, MAX_RESPONSE_CONTENT_CHARS);
                }
                dto.setRequestContent(reqBody);
                dto.setRequestContentTruncated(reqTruncated);
            }

            // Response
            HttpResponse resp = pe.getResponse();
            if (resp != null) {
                String statusText = "";
                if (resp.getStatusLine() != null) {
                    int code = resp.getStatusLine().getStatusCode();
                    String reason = resp.getStatusLine().getReasonPhrase();
                    // Yields "404 Not Found", or just "404" when the reason phrase is missing or
                    // empty.
                    statusText = code + (reason != null && !reason.isEmpty() ? " " + reason : "");
                }
                dto.setResponseStatus(statusText);

                dto.setResponseHeaders(headersToText(resp.getHeaders() != null ? resp.getHeaders().getHeaderStrings() : new String[0]));

                String respBody = resp.getTextContent(MAX_RESPONSE_CONTENT_CHARS + 1);
                if (respBody == null) respBody = "";
                boolean respTruncated = respBody.length() > MAX_RESPONSE_CONTENT_CHARS;
                if (respTruncated) {
                    respBody = respBody.substring(0, MAX_RESPONSE_CONTENT_CHARS);
                }
                dto.setResponseContent(respBody);
                dto.setResponseContentTruncated(respTruncated);
            }

            // Substitutions
            ParameterSubstitutionList subsList = pe.getSubstitutions();
            if (subsList != null && !subsList.isEmpty()) {
                List<SubstitutionDTO> subs = new ArrayList<>();
                for (ParameterSubstitution sub : subsList) {
                    subs.add(new SubstitutionDTO(
                        sub.getName(),
                        sub.getRecordedValue(),
                        sub.getSubstitutedValue()
                    ));
                }
                dto.setSubstitutions(subs);
            } else {
                // An empty list rather than null is set, so clients always get a list.
                dto.setSubstitutions(Collections.emptyList());
            }

            // --- Original request/response, looked up by the error's metric set id ---
            HttpTransaction originalTxn = result.findTransaction(pe.getMetricSetId());
            if (originalTxn != null) {
                dto.setHasOriginal(true);

                HttpRequest origReq = originalTxn.getRequest();
                if (origReq != null) {
                    if (origReq.getRequestLine() != null) {
                        dto.setOriginalRequestLine(
                            origReq.getRequestLine().getMethodString() + " " + origReq.getRequestLine().getUrlString());
                    }
                    dto.setOriginalRequestHeaders(headersToText(
                        origReq.getHeaders() != null ? origReq.getHeaders().getHeaderStrings() : new String[0]));
                    String origReqBody = origReq.getTextContent(MAX_RESPONSE_CONTENT_CHARS + 1);
                    if (origReqBody == null) origReqBody = "";
                    // The original bodies are cut to the same 50000-character limit as the
                    // playback copies.
                    if (origReqBody.length() > MAX_RESPONSE_CONTENT_CHARS) {
                        origReqBody = origReqBody.substring(0, MAX_RESPONSE_CONTENT_CHARS);
                    }
                    dto.setOriginalRequestContent(origReqBody);
                }

                HttpResponse origResp = originalTxn.getResponse();
                if (origResp != null) {
                    String origStatus = "";
                    if (origResp.getStatusLine() != null) {
                        int code = origResp.getStatusLine().getStatusCode();
                        String reason = origResp.getStatusLine().getReasonPhrase();
                        origStatus = code + (reason != null && !reason.isEmpty() ? " " + reason : "");
                    }
                    dto.setOriginalResponseStatus(origStatus);
                    dto.setOriginalResponseHeaders(headersToText(
                        origResp.getHeaders() != null ? origResp.getHeaders().getHeaderStrings() : new String[0]));
                    String origRespBody = origResp.getTextContent(MAX_RESPONSE_CONTENT_CHARS + 1);
                    if (origRespBody == null) origRespBody = "";
                    if (origRespBody.length() > MAX_RESPONSE_CONTENT_CHARS) {
                        origRespBody = origRespBody.substring(0, MAX_RESPONSE_CONTENT_CHARS);
                    }
                    dto.setOriginalResponseContent(origRespBody);
                }
            } else {
                dto.setHasOriginal(false);
            }

            return dto;

        } catch (Exception e) {
            LOGGER.severe("[transformToErrorDetail] Failed: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Error detail transformation failed", e);
        }
    }

    /**
     * Join an array of header strings into a single newline-delimited text string.
     */
    private String headersToText(String[] headers) {
        if (headers == null || headers.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String h : headers) {
            // A newline goes only between headers, so there is no trailing newline.
            if (sb.length() > 0) sb.append("\n");
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Build a map from elapsed time (ms) to total number of users at that time
     * from the analysis metric set.
     */
    private Map<Long, Integer> buildTimeToUsersMap(LoadtestResult result) {
        try {
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            IMetricSet metricSet = analysis.getMetricSet();
            MetricSetDefinition setDef = analysis.getSetDefinition();
            if (metricSet == null || setDef == null) {
                return Collections.emptyMap();
            }
            int elapsedTimeIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int totalUsersIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
            if (elapsedTimeIndex == -1 || totalUsersIndex == -1) {
                return Collections.emptyMap();
            }
            Map<Long, Integer> map = new TreeMap<>();
            for (ISample sample : metricSet.getSampleList()) {
                Object elapsed = sample.getMetric(elapsedTimeIndex);
                Object users = sample.getMetric(totalUsersIndex);
                // Only exact Long times and Integer counts are kept; samples holding other number
                // types are skipped.
                if (elapsed instanceof Long && users instanceof Integer) {
                    // When two samples share a time, the later sample's user count wins.
                    map.put((Long) elapsed, (Integer) users);
                }
            }
            return map;
        } catch (Exception e) {
            // Any failure is treated as "no data", and user-level lookups then return 0.
            return Collections.emptyMap();
        }
    }

    /**
     * Look up the number of users at a given elapsed time.
     * Uses floorEntry for nearest preceding timestamp, else the first entry.
     */
    private int getUserLevelAtTime(Map<Long, Integer> timeToUsers, long elapsedMs) {
        if (timeToUsers.isEmpty()) {
            return 0;
        }
        // A TreeMap is reused as is, and any other map is copied so that floorEntry is available.
        TreeMap<Long, Integer> treeMap = (timeToUsers instanceof TreeMap)
                ? (TreeMap<Long, Integer>) timeToUsers
                : new TreeMap<>(timeToUsers);
        // Uses the latest sample at or before the time: with entries at 0 and 1000, a time of 1500
        // takes the 1000 entry.
        Map.Entry<Long, Integer> floor = treeMap.floorEntry(elapsedMs);
        if (floor != null) {
            return floor.getValue();
        }
        // Times before the first sample take the first sample's user count instead of 0.
        Map.Entry<Long, Integer> first = treeMap.firstEntry();
        return first != null ? first.getValue() : 0;
    }

}
