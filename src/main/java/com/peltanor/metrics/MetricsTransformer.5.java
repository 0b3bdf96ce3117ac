package com.peltanor.metrics;
import com.peltanor.metrics.dto.ChartDataPointDTO;
import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.PageErrorDTO;
import com.peltanor.metrics.dto.PageTransactionsResponseDTO;
import com.peltanor.metrics.dto.TimeSeriesDataPointDTO;
import com.peltanor.metrics.dto.TransactionMetricsDTO;
import com.peltanor.metrics.dto.UserLevelDataPointDTO;
import com.peltanor.metrics.dto.UserLevelMetricRowDTO;
import com.webperformanceinc.datamodel.goals.NoPageDurationGoal;
import com.webperformanceinc.datamodel.goals.PageDurationGoal;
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
import com.webperformanceinc.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MetricsTransformer {

    private static final Logger LOGGER = Logger.getLogger(MetricsTransformer.class.getName());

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
        List<UserLevelDataPointDTO> dataPoints = new java.util.ArrayList<>();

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
            List<com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel> userLevelObjects =
                extractUserLevelsFromTestPlan(result);

            // Convert UserLevel objects to List<Integer>
            List<Integer> userLevels = new ArrayList<>();
            for (com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel level : userLevelObjects) {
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
                    com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.SUCCESSES);
                int failuresIdx = setDef.findDefinitionIndex(
                    com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.FAILURES);
                int avgDurIdx = setDef.findDefinitionIndex(
                    com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.AVG_DUR);
                int maxDurIdx = setDef.findDefinitionIndex(
                    com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.MAX_DUR);
                int minDurIdx = setDef.findDefinitionIndex(
                    com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.MIN_DUR);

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
                    com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.BUSY_USERS);
                int resourceWaitIdx = setDef.findDefinitionIndex(
                    com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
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

}
