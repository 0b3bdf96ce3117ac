/*
 * Holds one transaction's identity strings, its summary figures and a per-user-level list as a
 * mutable bean that Jackson maps field by field to the JSON keys in its annotations. It can be
 * built empty and filled through setters, or set in one step by the ten-argument constructor. That
 * constructor's parameter order differs from the field order. userLevelData is kept by reference,
 * and toString leaves it, url and color out.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO representing aggregated transaction performance data across all users
 */
public class TransactionPerformanceDTO {
    
    @JsonProperty("testcase")
    private String testcase;
    
    @JsonProperty("pageName")
    private String pageName;
    
    @JsonProperty("transactionName")
    private String transactionName;
    
    @JsonProperty("url")
    private String url;
    
    @JsonProperty("color")
    private String color;
    
    /**
     * Only stored here: nothing derives it from userLevelData, so the two can disagree unless the
     * producer keeps them in step.
     */
    @JsonProperty("maxAvgDur")
    private double maxAvgDur;
    
    /**
     * cumulativeTime is a double while cumulativeBytes and totalCompletions are longs, so only the
     * time total keeps fractions.
     */
    @JsonProperty("cumulativeTime")
    private double cumulativeTime;
    
    @JsonProperty("cumulativeBytes")
    private long cumulativeBytes;
    
    @JsonProperty("totalCompletions")
    private long totalCompletions;
    
    @JsonProperty("userLevelData")
    private List<UserLevelDataPointDTO> userLevelData;
    
    /**
     * Default constructor
     */
    public TransactionPerformanceDTO() {
    }
    
    /**
     * Constructor with all fields
     */
    public TransactionPerformanceDTO(String testcase, String pageName, String transactionName,
                                    String url, String color, double maxAvgDur,
                                    double cumulativeTime, long totalCompletions, 
                                    long cumulativeBytes, List<UserLevelDataPointDTO> userLevelData) {
        this.testcase = testcase;
        this.pageName = pageName;
        this.transactionName = transactionName;
        this.url = url;
        this.color = color;
        this.maxAvgDur = maxAvgDur;
        this.cumulativeTime = cumulativeTime;
        // The constructor takes totalCompletions before cumulativeBytes, the reverse of the field
        // declarations. Both are long, so swapped arguments still compile and land in the wrong
        // fields.
        this.totalCompletions = totalCompletions;
        this.cumulativeBytes = cumulativeBytes;
        this.userLevelData = userLevelData;
    }
    
    /**
     * Get testcase name
     */
    public String getTestcase() {
        return testcase;
    }
    
    /**
     * Set testcase name
     */
    public void setTestcase(String testcase) {
        this.testcase = testcase;
    }
    
    /**
     * Get page name
     */
    public String getPageName() {
        return pageName;
    }
    
    /**
     * Set page name
     */
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
    
    /**
     * Get transaction name
     */
    public String getTransactionName() {
        return transactionName;
    }
    
    /**
     * Set transaction name
     */
    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }
    
    /**
     * Get transaction URL
     */
    public String getUrl() {
        return url;
    }
    
    /**
     * Set transaction URL
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Get color for visualization
     */
    public String getColor() {
        return color;
    }
    
    /**
     * Set color for visualization
     */
    public void setColor(String color) {
        this.color = color;
    }
    
    /**
     * Get maximum average duration
     */
    public double getMaxAvgDur() {
        return maxAvgDur;
    }
    
    /**
     * Set maximum average duration
     */
    public void setMaxAvgDur(double maxAvgDur) {
        this.maxAvgDur = maxAvgDur;
    }
    
    /**
     * Get cumulative time
     */
    public double getCumulativeTime() {
        return cumulativeTime;
    }
    
    /**
     * Set cumulative time
     */
    public void setCumulativeTime(double cumulativeTime) {
        this.cumulativeTime = cumulativeTime;
    }
    
    /**
     * Get total completions
     */
    public long getTotalCompletions() {
        return totalCompletions;
    }
    
    /**
     * Set total completions
     */
    public void setTotalCompletions(long totalCompletions) {
        this.totalCompletions = totalCompletions;
    }
    
    /**
     * Get cumulative bytes
     */
    public long getCumulativeBytes() {
        return cumulativeBytes;
    }
    
    /**
     * Set cumulative bytes
     */
    public void setCumulativeBytes(long cumulativeBytes) {
        this.cumulativeBytes = cumulativeBytes;
    }
    
    /**
     * Get user-level data points
     */
    public List<UserLevelDataPointDTO> getUserLevelData() {
        // Returns the stored list itself, so a caller that modifies it changes this DTO.
        return userLevelData;
    }
    
    /**
     * Set user-level data points
     */
    public void setUserLevelData(List<UserLevelDataPointDTO> userLevelData) {
        this.userLevelData = userLevelData;
    }
    
    @Override
    public String toString() {
        // Omits url, color and userLevelData. A null name prints as the word null inside its
        // quotes rather than throwing.
        return "TransactionPerformanceDTO{" +
                "testcase='" + testcase + '\'' +
                ", pageName='" + pageName + '\'' +
                ", transactionName='" + transactionName + '\'' +
                ", maxAvgDur=" + maxAvgDur +
                ", cumulativeTime=" + cumulativeTime +
                ", totalCompletions=" + totalCompletions +
                ", cumulativeBytes=" + cumulativeBytes +
                '}';
    }
}
