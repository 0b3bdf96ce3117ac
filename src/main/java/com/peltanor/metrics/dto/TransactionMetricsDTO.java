/*
 * Carries the metrics for one transaction, identified by transactionName, url, testcase, pageName
 * and method, as a mutable Jackson bean. The thirteen-argument constructor sets the identity
 * strings, the duration and error figures, the per-user-level series, color and executionCount.
 * The TTFB figures, successes, failures and avgSize are reachable only through setters and
 * otherwise stay 0. userLevelData is stored as the passed reference, so this DTO and the code that
 * built it share one list.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO for transaction performance metrics response
 */
public class TransactionMetricsDTO {
    
    @JsonProperty("transactionName")
    private String transactionName;
    
    @JsonProperty("url")
    private String url;
    
    @JsonProperty("testcase")
    private String testcase;
    
    @JsonProperty("pageName")
    private String pageName;
    
    @JsonProperty("avgDur")
    private double avgDur;
    
    @JsonProperty("maxDur")
    private double maxDur;
    
    @JsonProperty("minDur")
    private double minDur;
    
    /**
     * errorCount, errorRate and failures are stored independently. No code here keeps them
     * consistent, so the producer must set each one.
     */
    @JsonProperty("errorCount")
    private int errorCount;
    
    @JsonProperty("errorRate")
    private double errorRate;
    
    /**
     * Each point pairs a user level with an average duration. Null is allowed, and toString then
     * reports 0 points.
     */
    @JsonProperty("userLevelData")
    private List<UserLevelDataPointDTO> userLevelData;
    
    @JsonProperty("color")
    private String color;

    @JsonProperty("method")
    private String method;  // HTTP method (GET, POST, etc.)

    /**
     * Set by the constructor, unlike successes and failures below, which keep 0 unless their
     * setters run.
     */
    @JsonProperty("executionCount")
    private int executionCount;
    
    /**
     * minTtfb, avgTtfb and maxTtfb are independent doubles; no ordering among them is enforced.
     */
    @JsonProperty("minTtfb")
    private double minTtfb;
    
    @JsonProperty("avgTtfb")
    private double avgTtfb;
    
    @JsonProperty("maxTtfb")
    private double maxTtfb;
    
    @JsonProperty("successes")
    private int successes;
    
    @JsonProperty("failures")
    private int failures;
    
    @JsonProperty("avgSize")
    private long avgSize;
    
    // Default constructor
    public TransactionMetricsDTO() {}
    
    // Constructor with the basic fields
    public TransactionMetricsDTO(String transactionName, String url, String testcase, 
                               String pageName, double avgDur, double maxDur, double minDur, 
                               int errorCount, double errorRate, List<UserLevelDataPointDTO> userLevelData, 
                               String color, String method, int executionCount) {
        // Plain assignments with no checks: null strings, a null list or a negative count are
        // stored as given.
        this.transactionName = transactionName;
        this.url = url;
        this.testcase = testcase;
        this.pageName = pageName;
        this.avgDur = avgDur;
        this.maxDur = maxDur;
        this.minDur = minDur;
        this.errorCount = errorCount;
        this.errorRate = errorRate;
        this.userLevelData = userLevelData;
        this.color = color;
        this.method = method;
        this.executionCount = executionCount;
    }
    
    // Getters and Setters
    public String getTransactionName() { return transactionName; }
    public void setTransactionName(String transactionName) { this.transactionName = transactionName; }
    
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    
    public String getTestcase() { return testcase; }
    public void setTestcase(String testcase) { this.testcase = testcase; }
    
    public String getPageName() { return pageName; }
    public void setPageName(String pageName) { this.pageName = pageName; }
    
    public double getAvgDur() { return avgDur; }
    public void setAvgDur(double avgDur) { this.avgDur = avgDur; }
    
    public double getMaxDur() { return maxDur; }
    public void setMaxDur(double maxDur) { this.maxDur = maxDur; }
    
    public double getMinDur() { return minDur; }
    public void setMinDur(double minDur) { this.minDur = minDur; }
    
    public int getErrorCount() { return errorCount; }
    public void setErrorCount(int errorCount) { this.errorCount = errorCount; }
    
    public double getErrorRate() { return errorRate; }
    public void setErrorRate(double errorRate) { this.errorRate = errorRate; }
    
    public List<UserLevelDataPointDTO> getUserLevelData() { return userLevelData; }
    public void setUserLevelData(List<UserLevelDataPointDTO> userLevelData) { this.userLevelData = userLevelData; }
    
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }

    public int getExecutionCount() { return executionCount; }
    public void setExecutionCount(int executionCount) { this.executionCount = executionCount; }
    
    public double getMinTtfb() { return minTtfb; }
    public void setMinTtfb(double minTtfb) { this.minTtfb = minTtfb; }
    
    public double getAvgTtfb() { return avgTtfb; }
    public void setAvgTtfb(double avgTtfb) { this.avgTtfb = avgTtfb; }
    
    public double getMaxTtfb() { return maxTtfb; }
    public void setMaxTtfb(double maxTtfb) { this.maxTtfb = maxTtfb; }
    
    public int getSuccesses() { return successes; }
    public void setSuccesses(int successes) { this.successes = successes; }
    
    public int getFailures() { return failures; }
    public void setFailures(int failures) { this.failures = failures; }
    
    public long getAvgSize() { return avgSize; }
    public void setAvgSize(long avgSize) { this.avgSize = avgSize; }
    
    @Override
    public String toString() {
        // Reports userLevelData as a size rather than its elements, e.g. userLevelDataPoints=4 for
        // four points and 0 for null, so a null list never throws here. Null strings print as null
        // inside the quotes.
        return "TransactionMetricsDTO{" +
                "transactionName='" + transactionName + '\'' +
                ", url='" + url + '\'' +
                ", testcase='" + testcase + '\'' +
                ", pageName='" + pageName + '\'' +
                ", avgDur=" + avgDur +
                ", maxDur=" + maxDur +
                ", minDur=" + minDur +
                ", errorCount=" + errorCount +
                ", errorRate=" + errorRate +
                ", userLevelDataPoints=" + (userLevelData != null ? userLevelData.size() : 0) +
                ", color='" + color + '\'' +
                ", method='" + method + '\'' +
                ", executionCount=" + executionCount +
                ", minTtfb=" + minTtfb +
                ", avgTtfb=" + avgTtfb +
                ", maxTtfb=" + maxTtfb +
                ", successes=" + successes +
                ", failures=" + failures +
                ", avgSize=" + avgSize +
                '}';
    }
}
