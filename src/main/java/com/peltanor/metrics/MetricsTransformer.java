package com.peltanor.metrics;

import com.peltanor.metrics.dto.ServerMetricsDTO;
import com.peltanor.metrics.dto.TestSummaryDTO;
import com.peltanor.metrics.dto.TimeSeriesDTO;
import com.peltanor.metrics.dto.UserLevelDTO;
import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.webperformanceinc.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.webperformanceinc.report.failures.ErrorModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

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
            com.webperformanceinc.datamodel.metrics.IMetricSet summarySet = summaryDef != null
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
            
            // Create aggregated metric set definition (includes UserLevelColumn)
            MetricSetDefinition aggregatedDef = new MetricSetDefinition(0, summaryDef);
            
            // Create factory with user levels from test plan
            UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(applicableLevels);
            
            // Aggregate samples by user level
            com.webperformanceinc.datamodel.metrics.IMetricSet aggregatedSet = 
                factory.createMergedMetricSet(aggregatedDef, summarySet, result);
            
            // An empty list is returned for every "no data" case in this method. Only thrown
            // exceptions become RuntimeException.
            if (aggregatedSet == null || aggregatedSet.getNumberSamples() == 0) {
                LOGGER.warning("User-level aggregation produced no data");
                return userLevels;
            }
            
            // Map metric ID to PredefinedMetricDefinition
            com.webperformanceinc.datamodel.metrics.MetricDefinition metricDef = 
                mapMetricIdToDefinition(metric);
            // mapMetricIdToDefinition returns null for null or unrecognised IDs. Those fall back
            // to the average page duration instead of failing.
            if (metricDef == null) {
                LOGGER.warning("Unknown metric ID: " + metric + " - defaulting to AVG_PAGE_DUR");
                metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.AVG_PAGE_DUR;
            }
            
            // Get columns from aggregated metric set
            int numColumns = aggregatedDef.getNumberDefinitions();
            // The user level column is read by position, so this depends on the merged definition
            // placing that column last; findDefinitionIndex is not used for it.
            int userLevelIndex = numColumns - 1;  // UserLevelColumn is last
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
            List<com.webperformanceinc.datamodel.metrics.ISample> samples = aggregatedSet.getSampleList();
            
            for (com.webperformanceinc.datamodel.metrics.ISample sample : samples) {
                // Get user level from sample
                Object userLevelObj = sample.getMetric(userLevelIndex);
                int userLevel = 0;
                
                if (userLevelObj != null && userLevelObj instanceof com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel) {
                    com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel ul = 
                        (com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel) userLevelObj;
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
                com.webperformanceinc.datamodel.metrics.IMetricSet summarySet = summaryDef != null
                    ? result.getMetricSetMap().getSet(summaryDef.getSetId()) : null;
                
                if (summaryDef != null && summarySet != null) {
                    int timeIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
                    int usersIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
                    
                    if (timeIndex != -1 && usersIndex != -1) {
                        // Build the map: timestamp -> users
                        for (int i = 0; i < summarySet.getNumberSamples(); i++) {
                            com.webperformanceinc.datamodel.metrics.ISample sample = summarySet.getSample(i);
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
                        List<com.webperformanceinc.datamodel.metrics.ISample> samples = metricSet.getSampleList();
                        
                        // With no samples, the DTO is still added, holding empty series for every
                        // metric key.
                        if (samples != null) {
                            for (com.webperformanceinc.datamodel.metrics.ISample sample : samples) {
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
    private com.webperformanceinc.datamodel.metrics.MetricDefinition mapMetricIdToDefinition(String metricId) {
        // Null returns null here, so callers apply their own default.
        if (metricId == null) return null;
        
        // Matching is case-insensitive, so "AvgResponseTime" and "avgresponsetime" both map to the
        // average page duration.
        switch (metricId.toLowerCase()) {
            case "responsetime":
            case "avgresponsetime":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.AVG_PAGE_DUR;
            case "minresponsetime":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.MIN_PAGE_DUR;
            case "maxresponsetime":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.MAX_PAGE_DUR;
            case "hitspersec":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.HITS_SEC;
            case "pagespersec":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.PAGES_PER_SEC;
            case "bandwidthout":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.BANDWIDTH_OUT;
            // "errorrate" maps to the page failure rate metric, not to requests.
            case "errorrate":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.PAGE_FAILURE_RATE;
            case "failedpages":
            case "totalpagesfailed":
                return com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.TOTAL_PAGES_FAILED;
            default:
                LOGGER.warning("Unknown metric ID: " + metricId);
                return null;
        }
    }

}
