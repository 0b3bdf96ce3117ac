/*
 * A Jackson-mapped row of per-page totals: transaction count, average duration, error count,
 * successes, failures and failure rate. The five-argument constructor fills only the first group
 * of fields, so the success and failure fields must be set through their setters. Nothing here
 * links failureRate to failures or transactionCount.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PageSummaryDTO {
    @JsonProperty("pageName")
    private String pageName;
    
    @JsonProperty("url")
    private String url;
    
    @JsonProperty("transactionCount")
    private int transactionCount;
    
    @JsonProperty("avgDur")
    private double avgDur;
    
    /**
     * A separate field from failures. Both are stored as given, and the class does not require
     * them to agree.
     */
    @JsonProperty("errorCount")
    private int errorCount;
    
    @JsonProperty("successes")
    private int successes;
    
    @JsonProperty("failures")
    private int failures;
    
    /**
     * Stored as given, without being computed from failures and transactionCount, and its scale is
     * whatever the producer chooses.
     */
    @JsonProperty("failureRate")
    private double failureRate;

    // Constructors
    public PageSummaryDTO() {}

    /**
     * Leaves successes, failures and failureRate at 0, so a caller that uses only this constructor
     * will publish zeros for those three fields.
     */
    public PageSummaryDTO(String pageName, String url, int transactionCount, double avgDur, int errorCount) {
        this.pageName = pageName;
        this.url = url;
        this.transactionCount = transactionCount;
        this.avgDur = avgDur;
        this.errorCount = errorCount;
    }

    // Getters and Setters
    public String getPageName() { return pageName; }
    public void setPageName(String pageName) { this.pageName = pageName; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public int getTransactionCount() { return transactionCount; }
    public void setTransactionCount(int transactionCount) { this.transactionCount = transactionCount; }

    public double getAvgDur() { return avgDur; }
    public void setAvgDur(double avgDur) { this.avgDur = avgDur; }

    public int getErrorCount() { return errorCount; }
    public void setErrorCount(int errorCount) { this.errorCount = errorCount; }

    public int getSuccesses() { return successes; }
    public void setSuccesses(int successes) { this.successes = successes; }

    public int getFailures() { return failures; }
    public void setFailures(int failures) { this.failures = failures; }

    public double getFailureRate() { return failureRate; }
    public void setFailureRate(double failureRate) { this.failureRate = failureRate; }

    @Override
    public String toString() {
        // Includes every field, so a row whose outcome fields were never set shows them plainly as
        // zeros.
        return "PageSummaryDTO{" +
                "pageName='" + pageName + '\'' +
                ", url='" + url + '\'' +
                ", transactionCount=" + transactionCount +
                ", avgDur=" + avgDur +
                ", errorCount=" + errorCount +
                ", successes=" + successes +
                ", failures=" + failures +
                ", failureRate=" + failureRate +
                '}';
    }
}
