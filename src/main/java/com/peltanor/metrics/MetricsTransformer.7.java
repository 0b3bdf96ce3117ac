package com.peltanor.metrics;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.DateUtil;
import com.peltanor.metrics.dto.ChartDataPointDTO;
import com.peltanor.metrics.dto.PageErrorDTO;
import com.peltanor.metrics.dto.ScatterPlotPointDTO;
import com.peltanor.metrics.dto.TimeSeriesDataPointDTO;
import com.webperformanceinc.datamodel.metrics.DurationDetailMetric;
import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.webperformanceinc.net.http.HttpTransaction;
import com.webperformanceinc.report.failures.ErrorModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetricsTransformer {

    private static final Logger LOGGER = Logger.getLogger(MetricsTransformer.class.getName());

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
        long targetMs = (long) timestampMs;
        Long closestTime = null;
        long minDiff = Long.MAX_VALUE;

        // This is a linear scan over every summary sample for each lookup, so the scatter plot
        // costs samples times detail points; a sorted map with floor and ceiling lookups would
        // change tie handling, so keep the same nearest rule if it is replaced.
        for (Long time : userCountByTime.keySet()) {
            long diff = Math.abs(time - targetMs);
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

}
