/*
 * Holds the summary of one test run as a mutable bean that Jackson reads and writes under the JSON
 * keys named in each field's @JsonProperty. The eight-argument constructor fills only the headline
 * figures and the time series. The error and exclusion counters must be set afterwards through
 * their setters, so a caller that skips them sends zeros and false. The timeSeries list is stored
 * as the reference passed in, by both the constructor and setTimeSeries, so later changes to the
 * caller's list show up in this object.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Data Transfer Object for containing test summary information.
 */
public class TestSummaryDTO {
    
    /**
     * The JSON keys are fixed here on the fields, so renaming a field or an accessor leaves the
     * wire format alone as long as the annotation keeps its string.
     */
    @JsonProperty("testName")
    private String testName;
    
    @JsonProperty("maxUsers")
    private int maxUsers;
    
    @JsonProperty("avgDuration")
    private double avgDuration;
    
    @JsonProperty("p95Duration")
    private double p95Duration;
    
    @JsonProperty("p99Duration")
    private double p99Duration;
    
    @JsonProperty("errorRate")
    private double errorRate;
    
    /**
     * totalRequests is a long while the error counters below are int, so only this total can
     * exceed Integer.MAX_VALUE.
     */
    @JsonProperty("totalRequests")
    private long totalRequests;
    
    @JsonProperty("totalErrors")
    private int totalErrors;
    
    @JsonProperty("totalPagesWithErrors")
    private int totalPagesWithErrors;
    
    /**
     * Stays false unless setHasExclusionRules is called. Nothing in this class ties it, or the
     * three exclusion counters that follow, to totalErrors or totalPagesWithErrors, so the
     * producer must keep them consistent.
     */
    @JsonProperty("hasExclusionRules")
    private boolean hasExclusionRules;
    
    @JsonProperty("totalErrorsAfterExclusion")
    private int totalErrorsAfterExclusion;
    
    @JsonProperty("totalPagesWithErrorsAfterExclusion")
    private int totalPagesWithErrorsAfterExclusion;
    
    @JsonProperty("excludedErrorCount")
    private int excludedErrorCount;

    /**
     * May be null: toString checks for that, while getTimeSeries hands back whatever reference was
     * last stored.
     */
    @JsonProperty("timeSeries")
    private List<TimeSeriesDTO> timeSeries;
    
    // Default constructor
    public TestSummaryDTO() {}
    
    // Constructor with basic fields
    public TestSummaryDTO(String testName, int maxUsers, double avgDuration, 
                         double p95Duration, double p99Duration, double errorRate, 
                         long totalRequests, List<TimeSeriesDTO> timeSeries) {
        // Fields not taken here keep their Java defaults: totalErrors, totalPagesWithErrors and
        // the exclusion counters stay 0, and hasExclusionRules stays false.
        this.testName = testName;
        this.maxUsers = maxUsers;
        this.avgDuration = avgDuration;
        this.p95Duration = p95Duration;
        this.p99Duration = p99Duration;
        this.errorRate = errorRate;
        this.totalRequests = totalRequests;
        this.timeSeries = timeSeries;
    }
    
    // Getters and Setters
    public String getTestName() {
        return testName;
    }
    
    public void setTestName(String testName) {
        this.testName = testName;
    }
    
    public int getMaxUsers() {
        return maxUsers;
    }
    
    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }
    
    public double getAvgDuration() {
        return avgDuration;
    }
    
    public void setAvgDuration(double avgDuration) {
        this.avgDuration = avgDuration;
    }
    
    public double getP95Duration() {
        return p95Duration;
    }
    
    public void setP95Duration(double p95Duration) {
        this.p95Duration = p95Duration;
    }
    
    public double getP99Duration() {
        return p99Duration;
    }
    
    public void setP99Duration(double p99Duration) {
        this.p99Duration = p99Duration;
    }
    
    public double getErrorRate() {
        return errorRate;
    }
    
    public void setErrorRate(double errorRate) {
        this.errorRate = errorRate;
    }
    
    public long getTotalRequests() {
        return totalRequests;
    }
    
    public void setTotalRequests(long totalRequests) {
        this.totalRequests = totalRequests;
    }
    
    public List<TimeSeriesDTO> getTimeSeries() {
        return timeSeries;
    }
    
    public void setTimeSeries(List<TimeSeriesDTO> timeSeries) {
        this.timeSeries = timeSeries;
    }

    public int getTotalErrors() {
        return totalErrors;
    }

    public void setTotalErrors(int totalErrors) {
        this.totalErrors = totalErrors;
    }

    public int getTotalPagesWithErrors() {
        return totalPagesWithErrors;
    }

    public void setTotalPagesWithErrors(int totalPagesWithErrors) {
        this.totalPagesWithErrors = totalPagesWithErrors;
    }

    /**
     * The is-prefix is the JavaBeans form for a boolean getter. The JSON key stays
     * hasExclusionRules, as the field annotation names it.
     */
    public boolean isHasExclusionRules() {
        return hasExclusionRules;
    }

    public void setHasExclusionRules(boolean hasExclusionRules) {
        this.hasExclusionRules = hasExclusionRules;
    }

    public int getTotalErrorsAfterExclusion() {
        return totalErrorsAfterExclusion;
    }

    public void setTotalErrorsAfterExclusion(int totalErrorsAfterExclusion) {
        this.totalErrorsAfterExclusion = totalErrorsAfterExclusion;
    }

    public int getTotalPagesWithErrorsAfterExclusion() {
        return totalPagesWithErrorsAfterExclusion;
    }

    public void setTotalPagesWithErrorsAfterExclusion(int totalPagesWithErrorsAfterExclusion) {
        this.totalPagesWithErrorsAfterExclusion = totalPagesWithErrorsAfterExclusion;
    }

    public int getExcludedErrorCount() {
        return excludedErrorCount;
    }

    public void setExcludedErrorCount(int excludedErrorCount) {
        this.excludedErrorCount = excludedErrorCount;
    }

    @Override
    public String toString() {
        // Prints the time series as a count, e.g. timeSeries=3 entries for a three-element list or
        // timeSeries=null, so a log line never dumps every point and never throws on a null list.
        return "TestSummaryDTO{" +
                "testName='" + testName + '\'' +
                ", maxUsers=" + maxUsers +
                ", avgDuration=" + avgDuration +
                ", p95Duration=" + p95Duration +
                ", p99Duration=" + p99Duration +
                ", errorRate=" + errorRate +
                ", totalRequests=" + totalRequests +
                ", totalErrors=" + totalErrors +
                ", totalPagesWithErrors=" + totalPagesWithErrors +
                ", hasExclusionRules=" + hasExclusionRules +
                ", totalErrorsAfterExclusion=" + totalErrorsAfterExclusion +
                ", totalPagesWithErrorsAfterExclusion=" + totalPagesWithErrorsAfterExclusion +
                ", excludedErrorCount=" + excludedErrorCount +
                ", timeSeries=" + (timeSeries != null ? timeSeries.size() + " entries" : "null") +
                '}';
    }
}
