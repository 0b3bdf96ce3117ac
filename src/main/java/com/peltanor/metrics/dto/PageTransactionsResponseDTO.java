/*
 * Carries one page's analysis result as a JSON-mapped bean. It holds scalar page totals,
 * string-valued baseline and goal fields, boolean flags, and lists of row, chart, scatter, error
 * and transaction DTOs. Jackson reads and writes it through the @JsonProperty names on the private
 * fields, and deserializes by using the no-argument constructor and then the setters. The
 * ten-argument constructor fills only the page identity, the durations, the two counts, the
 * transactions and the user levels. Every other field must be set afterwards through its setter,
 * or it keeps the Java default of zero, false or null. The class holds no logic beyond storing
 * values and producing a partial toString.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for page transactions analysis.
 * Contains page summary and detailed transaction metrics.
 */
public class PageTransactionsResponseDTO {

    /**
     * The JSON key comes from this annotation, not from the Java field name, so clients keep
     * seeing "pageName" even if the field is renamed; changing the key here changes what clients
     * must read.
     */
    @JsonProperty("pageName")
    private String pageName;

    @JsonProperty("testcase")
    private String testcase;

    @JsonProperty("pageUrl")
    private String pageUrl;

    /**
     * The three page durations are plain doubles, so with the no-argument constructor they start
     * at 0.0, and a zero cannot by itself be told apart from a value that was never set.
     */
    @JsonProperty("pageAvgDur")
    private double pageAvgDur;

    @JsonProperty("pageMaxDur")
    private double pageMaxDur;

    @JsonProperty("pageMinDur")
    private double pageMinDur;

    /**
     * Only pageErrorCount and transactionCount are filled by the full constructor; the success,
     * failure, rate and size fields after them stay at zero unless the code building the response
     * sets them explicitly.
     */
    @JsonProperty("pageErrorCount")
    private int pageErrorCount;

    @JsonProperty("transactionCount")
    private int transactionCount;

    @JsonProperty("pageSuccesses")
    private int pageSuccesses;

    @JsonProperty("pageFailures")
    private int pageFailures;

    @JsonProperty("pageFailureRate")
    private double pageFailureRate;

    /**
     * The average size is a long while the durations are doubles, so any fractional part of an
     * average is already gone before the value is stored here.
     */
    @JsonProperty("pageAvgSize")
    private long pageAvgSize;

    /**
     * The baseline and goal values are stored as strings and are passed through to JSON exactly as
     * given, with no numeric parsing or checking in this class; each one stays null when unset.
     */
    @JsonProperty("baselineSize")
    private String baselineSize;

    @JsonProperty("baselineDuration")
    private String baselineDuration;

    @JsonProperty("performanceGoal")
    private String performanceGoal;

    @JsonProperty("failureRateGoal")
    private String failureRateGoal;

    /**
     * The attempts and completions counts are independent of the hasAttempts and hasCompletions
     * flags below; nothing in this class keeps a flag consistent with its count, so both must be
     * set together.
     */
    @JsonProperty("attempts")
    private long attempts;

    @JsonProperty("completions")
    private long completions;

    /**
     * The total duration is a string, unlike the numeric page durations above, so it is emitted in
     * whatever form the caller formatted it.
     */
    @JsonProperty("totalDuration")
    private String totalDuration;

    @JsonProperty("numUrls")
    private int numUrls;

    @JsonProperty("successesLabel")
    private String successesLabel;

    @JsonProperty("failuresLabel")
    private String failuresLabel;

    /**
     * Every boolean flag defaults to false with either constructor, so a response built without
     * calling these setters reports each flag as false in its JSON.
     */
    @JsonProperty("hasAttempts")
    private boolean hasAttempts;

    @JsonProperty("hasCompletions")
    private boolean hasCompletions;

    @JsonProperty("analyzeByUsers")
    private boolean analyzeByUsers;

    @JsonProperty("analyzeByTime")
    private boolean analyzeByTime;

    @JsonProperty("hasWaitingUsersByUsers")
    private boolean hasWaitingUsersByUsers;

    @JsonProperty("hasWaitingUsersByTime")
    private boolean hasWaitingUsersByTime;

    @JsonProperty("hasDetailedDurations")
    private boolean hasDetailedDurations;

    @JsonProperty("performanceGoalEnabled")
    private boolean performanceGoalEnabled;

    /**
     * The list fields hold whatever list reference a setter is given, with no copy and no
     * replacement of null by an empty list, so each one stays null until it is assigned.
     */
    @JsonProperty("userLevelMetrics")
    private List<UserLevelMetricRowDTO> userLevelMetrics;

    @JsonProperty("durationByUserLevelChart")
    private List<ChartDataPointDTO> durationByUserLevelChart;

    @JsonProperty("failuresByUserLevelChart")
    private List<ChartDataPointDTO> failuresByUserLevelChart;

    @JsonProperty("waitingUsersByUserLevelChart")
    private List<ChartDataPointDTO> waitingUsersByUserLevelChart;

    @JsonProperty("timeSeriesMetrics")
    private List<TimeSeriesDataPointDTO> timeSeriesMetrics;

    @JsonProperty("durationOverTimeChart")
    private List<ChartDataPointDTO> durationOverTimeChart;

    @JsonProperty("failuresOverTimeChart")
    private List<ChartDataPointDTO> failuresOverTimeChart;

    @JsonProperty("waitingUsersOverTimeChart")
    private List<ChartDataPointDTO> waitingUsersOverTimeChart;

    /**
     * Each scatter entry carries an elapsed time, a duration, a user count and a success flag, as
     * defined by ScatterPlotPointDTO.
     */
    @JsonProperty("scatterPlotData")
    private List<ScatterPlotPointDTO> scatterPlotData;

    @JsonProperty("pageErrors")
    private List<PageErrorDTO> pageErrors;

    @JsonProperty("errorSummary")
    private List<ErrorSummaryDTO> errorSummary;

    @JsonProperty("transactions")
    private List<TransactionMetricsDTO> transactions;

    /**
     * userLevels is a list of boxed Integers, so it can contain null entries; nothing here sorts,
     * checks or removes duplicates from it.
     */
    @JsonProperty("userLevels")
    private List<Integer> userLevels;

    /**
     * Jackson needs this no-argument constructor to create the bean before it calls the setters
     * during deserialization; all fields start at their Java defaults.
     */
    public PageTransactionsResponseDTO() {
    }

    /**
     * Fills the page identity, the three durations, the two counts and the two lists; the
     * remaining fields stay at zero, false or null. The list arguments are stored by reference, so
     * later changes to the caller's lists show up in this DTO.
     */
    public PageTransactionsResponseDTO(String pageName, String testcase, String pageUrl,
                                      double pageAvgDur, double pageMaxDur, double pageMinDur,
                                      int pageErrorCount, int transactionCount,
                                      List<TransactionMetricsDTO> transactions,
                                      List<Integer> userLevels) {
        this.pageName = pageName;
        this.testcase = testcase;
        this.pageUrl = pageUrl;
        this.pageAvgDur = pageAvgDur;
        this.pageMaxDur = pageMaxDur;
        this.pageMinDur = pageMinDur;
        this.pageErrorCount = pageErrorCount;
        this.transactionCount = transactionCount;
        this.transactions = transactions;
        this.userLevels = userLevels;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getTestcase() {
        return testcase;
    }

    public void setTestcase(String testcase) {
        this.testcase = testcase;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public double getPageAvgDur() {
        return pageAvgDur;
    }

    public void setPageAvgDur(double pageAvgDur) {
        this.pageAvgDur = pageAvgDur;
    }

    public double getPageMaxDur() {
        return pageMaxDur;
    }

    public void setPageMaxDur(double pageMaxDur) {
        this.pageMaxDur = pageMaxDur;
    }

    public double getPageMinDur() {
        return pageMinDur;
    }

    public void setPageMinDur(double pageMinDur) {
        this.pageMinDur = pageMinDur;
    }

    public int getPageErrorCount() {
        return pageErrorCount;
    }

    public void setPageErrorCount(int pageErrorCount) {
        this.pageErrorCount = pageErrorCount;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(int transactionCount) {
        this.transactionCount = transactionCount;
    }

    public int getPageSuccesses() {
        return pageSuccesses;
    }

    public void setPageSuccesses(int pageSuccesses) {
        this.pageSuccesses = pageSuccesses;
    }

    public int getPageFailures() {
        return pageFailures;
    }

    public void setPageFailures(int pageFailures) {
        this.pageFailures = pageFailures;
    }

    public double getPageFailureRate() {
        return pageFailureRate;
    }

    public void setPageFailureRate(double pageFailureRate) {
        this.pageFailureRate = pageFailureRate;
    }

    public long getPageAvgSize() {
        return pageAvgSize;
    }

    public void setPageAvgSize(long pageAvgSize) {
        this.pageAvgSize = pageAvgSize;
    }

    public List<TransactionMetricsDTO> getTransactions() {
        return transactions;
    }

    /**
     * Replaces only the list reference; transactionCount is not updated, so the count and the list
     * size can differ unless the caller sets both.
     */
    public void setTransactions(List<TransactionMetricsDTO> transactions) {
        this.transactions = transactions;
    }

    public List<Integer> getUserLevels() {
        return userLevels;
    }

    public void setUserLevels(List<Integer> userLevels) {
        this.userLevels = userLevels;
    }

    public String getBaselineSize() {
        return baselineSize;
    }

    public void setBaselineSize(String baselineSize) {
        this.baselineSize = baselineSize;
    }

    public String getBaselineDuration() {
        return baselineDuration;
    }

    public void setBaselineDuration(String baselineDuration) {
        this.baselineDuration = baselineDuration;
    }

    public String getPerformanceGoal() {
        return performanceGoal;
    }

    public void setPerformanceGoal(String performanceGoal) {
        this.performanceGoal = performanceGoal;
    }

    public String getFailureRateGoal() {
        return failureRateGoal;
    }

    public void setFailureRateGoal(String failureRateGoal) {
        this.failureRateGoal = failureRateGoal;
    }

    public long getAttempts() {
        return attempts;
    }

    public void setAttempts(long attempts) {
        this.attempts = attempts;
    }

    public long getCompletions() {
        return completions;
    }

    public void setCompletions(long completions) {
        this.completions = completions;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(String totalDuration) {
        this.totalDuration = totalDuration;
    }

    public int getNumUrls() {
        return numUrls;
    }

    public void setNumUrls(int numUrls) {
        this.numUrls = numUrls;
    }

    public String getSuccessesLabel() {
        return successesLabel;
    }

    public void setSuccessesLabel(String successesLabel) {
        this.successesLabel = successesLabel;
    }

    public String getFailuresLabel() {
        return failuresLabel;
    }

    public void setFailuresLabel(String failuresLabel) {
        this.failuresLabel = failuresLabel;
    }

    /**
     * The boolean getters use the is prefix in front of the field name, as in isHasAttempts;
     * Jackson's default naming strips the is prefix, so these getters line up with the annotated
     * keys.
     */
    public boolean isHasAttempts() {
        return hasAttempts;
    }

    public void setHasAttempts(boolean hasAttempts) {
        this.hasAttempts = hasAttempts;
    }

    public boolean isHasCompletions() {
        return hasCompletions;
    }

    public void setHasCompletions(boolean hasCompletions) {
        this.hasCompletions = hasCompletions;
    }

    public boolean isAnalyzeByUsers() {
        return analyzeByUsers;
    }

    public void setAnalyzeByUsers(boolean analyzeByUsers) {
        this.analyzeByUsers = analyzeByUsers;
    }

    public boolean isAnalyzeByTime() {
        return analyzeByTime;
    }

    public void setAnalyzeByTime(boolean analyzeByTime) {
        this.analyzeByTime = analyzeByTime;
    }

    public boolean isHasWaitingUsersByUsers() {
        return hasWaitingUsersByUsers;
    }

    public void setHasWaitingUsersByUsers(boolean hasWaitingUsersByUsers) {
        this.hasWaitingUsersByUsers = hasWaitingUsersByUsers;
    }

    public boolean isHasWaitingUsersByTime() {
        return hasWaitingUsersByTime;
    }

    public void setHasWaitingUsersByTime(boolean hasWaitingUsersByTime) {
        this.hasWaitingUsersByTime = hasWaitingUsersByTime;
    }

    public boolean isHasDetailedDurations() {
        return hasDetailedDurations;
    }

    public void setHasDetailedDurations(boolean hasDetailedDurations) {
        this.hasDetailedDurations = hasDetailedDurations;
    }

    public boolean isPerformanceGoalEnabled() {
        return performanceGoalEnabled;
    }

    public void setPerformanceGoalEnabled(boolean performanceGoalEnabled) {
        this.performanceGoalEnabled = performanceGoalEnabled;
    }

    public List<UserLevelMetricRowDTO> getUserLevelMetrics() {
        return userLevelMetrics;
    }

    public void setUserLevelMetrics(List<UserLevelMetricRowDTO> userLevelMetrics) {
        this.userLevelMetrics = userLevelMetrics;
    }

    public List<ChartDataPointDTO> getDurationByUserLevelChart() {
        return durationByUserLevelChart;
    }

    public void setDurationByUserLevelChart(List<ChartDataPointDTO> durationByUserLevelChart) {
        this.durationByUserLevelChart = durationByUserLevelChart;
    }

    public List<ChartDataPointDTO> getFailuresByUserLevelChart() {
        return failuresByUserLevelChart;
    }

    public void setFailuresByUserLevelChart(List<ChartDataPointDTO> failuresByUserLevelChart) {
        this.failuresByUserLevelChart = failuresByUserLevelChart;
    }

    public List<ChartDataPointDTO> getWaitingUsersByUserLevelChart() {
        return waitingUsersByUserLevelChart;
    }

    public void setWaitingUsersByUserLevelChart(List<ChartDataPointDTO> waitingUsersByUserLevelChart) {
        this.waitingUsersByUserLevelChart = waitingUsersByUserLevelChart;
    }

    public List<TimeSeriesDataPointDTO> getTimeSeriesMetrics() {
        return timeSeriesMetrics;
    }

    public void setTimeSeriesMetrics(List<TimeSeriesDataPointDTO> timeSeriesMetrics) {
        this.timeSeriesMetrics = timeSeriesMetrics;
    }

    public List<ChartDataPointDTO> getDurationOverTimeChart() {
        return durationOverTimeChart;
    }

    public void setDurationOverTimeChart(List<ChartDataPointDTO> durationOverTimeChart) {
        this.durationOverTimeChart = durationOverTimeChart;
    }

    public List<ChartDataPointDTO> getFailuresOverTimeChart() {
        return failuresOverTimeChart;
    }

    public void setFailuresOverTimeChart(List<ChartDataPointDTO> failuresOverTimeChart) {
        this.failuresOverTimeChart = failuresOverTimeChart;
    }

    public List<ChartDataPointDTO> getWaitingUsersOverTimeChart() {
        return waitingUsersOverTimeChart;
    }

    public void setWaitingUsersOverTimeChart(List<ChartDataPointDTO> waitingUsersOverTimeChart) {
        this.waitingUsersOverTimeChart = waitingUsersOverTimeChart;
    }

    public List<ScatterPlotPointDTO> getScatterPlotData() {
        return scatterPlotData;
    }

    public void setScatterPlotData(List<ScatterPlotPointDTO> scatterPlotData) {
        this.scatterPlotData = scatterPlotData;
    }

    public List<PageErrorDTO> getPageErrors() {
        return pageErrors;
    }

    public void setPageErrors(List<PageErrorDTO> pageErrors) {
        this.pageErrors = pageErrors;
    }

    public List<ErrorSummaryDTO> getErrorSummary() {
        return errorSummary;
    }

    public void setErrorSummary(List<ErrorSummaryDTO> errorSummary) {
        this.errorSummary = errorSummary;
    }

    @Override
    public String toString() {
        // The string form covers the page identity, the durations and counts, the transactions
        // list as its size only, and userLevels in full. The baseline, goal, flag, chart and error
        // fields are left out. A null transactions list prints as 0, the same as an empty list,
        // giving "transactions=0".
        return "PageTransactionsResponseDTO{" +
            "pageName='" + pageName + '\'' +
            ", testcase='" + testcase + '\'' +
            ", pageUrl='" + pageUrl + '\'' +
            ", pageAvgDur=" + pageAvgDur +
            ", pageMaxDur=" + pageMaxDur +
            ", pageMinDur=" + pageMinDur +
            ", pageErrorCount=" + pageErrorCount +
            ", transactionCount=" + transactionCount +
            ", pageSuccesses=" + pageSuccesses +
            ", pageFailures=" + pageFailures +
            ", pageFailureRate=" + pageFailureRate +
            ", pageAvgSize=" + pageAvgSize +
            ", transactions=" + (transactions != null ? transactions.size() : 0) +
            ", userLevels=" + userLevels +
            '}';
    }
}
