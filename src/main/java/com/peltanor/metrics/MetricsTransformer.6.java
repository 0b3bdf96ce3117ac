package com.peltanor.metrics;
import com.peltanor.metrics.dto.ChartDataPointDTO;
import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.PageErrorDTO;
import com.peltanor.metrics.dto.PageTransactionsResponseDTO;
import com.peltanor.metrics.dto.TimeSeriesDataPointDTO;
import com.peltanor.metrics.dto.UserLevelMetricRowDTO;
import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class MetricsTransformer {
    private static final Logger LOGGER = Logger.getLogger(MetricsTransformer.class.getName());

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

}
