/*
 * Describes one test case for JSON output: its name, page and transaction counts, average
 * duration, error count, and the PageSummaryDTO list behind them. Every value comes in through the
 * constructor or the setters, and the class computes none of them. As a result pageCount is not
 * derived from the pages list, and the two can disagree.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO representing a single test case.
 * Contains aggregated metrics for a test case.
 */
public class TestCaseDTO {

    @JsonProperty("testcaseName")
    private String testcaseName;

    @JsonProperty("pageCount")
    private int pageCount;

    @JsonProperty("transactionCount")
    private int transactionCount;

    @JsonProperty("avgDur")
    private double avgDur;

    @JsonProperty("errorCount")
    private int errorCount;

    @JsonProperty("pages")
    private List<PageSummaryDTO> pages;

    public TestCaseDTO() {
    }

    /**
     * Sets all six fields, storing the pages list by reference. pageCount is kept exactly as
     * passed: a pageCount of 5 with a two-entry list stays 5.
     */
    public TestCaseDTO(String testcaseName, int pageCount, int transactionCount, double avgDur, int errorCount,
            List<PageSummaryDTO> pages) {
        this.testcaseName = testcaseName;
        this.pageCount = pageCount;
        this.transactionCount = transactionCount;
        this.avgDur = avgDur;
        this.errorCount = errorCount;
        this.pages = pages;
    }

    public String getTestcaseName() {
        return testcaseName;
    }

    public void setTestcaseName(String testcaseName) {
        this.testcaseName = testcaseName;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(int transactionCount) {
        this.transactionCount = transactionCount;
    }

    public double getAvgDur() {
        return avgDur;
    }

    public void setAvgDur(double avgDur) {
        this.avgDur = avgDur;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public List<PageSummaryDTO> getPages() {
        return pages;
    }

    public void setPages(List<PageSummaryDTO> pages) {
        this.pages = pages;
    }

    @Override
    public String toString() {
        // The scalar totals appear in full, while the pages list is shown only by its size, with
        // null printed as 0.
        return "TestCaseDTO{" +
            "testcaseName='" + testcaseName + '\'' +
            ", pageCount=" + pageCount +
            ", transactionCount=" + transactionCount +
            ", avgDur=" + avgDur +
            ", errorCount=" + errorCount +
            ", pages=" + (pages != null ? pages.size() : 0) +
            '}';
    }
}
