package com.peltanor.metrics;
import com.peltanor.metrics.dto.ChartDataPointDTO;
import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.PageErrorDTO;
import com.peltanor.metrics.dto.PageTransactionsResponseDTO;
import com.peltanor.metrics.dto.ScatterPlotPointDTO;
import com.peltanor.metrics.dto.TimeSeriesDataPointDTO;
import com.peltanor.metrics.dto.TransactionMetricsDTO;
import com.peltanor.metrics.dto.UserLevelDataPointDTO;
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

}
