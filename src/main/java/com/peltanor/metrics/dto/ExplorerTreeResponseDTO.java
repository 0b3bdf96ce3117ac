/*
 * A Jackson-mapped response for an explorer tree. It holds the list of test cases, three aggregate
 * counts, and the list of user levels. The counts are passed in separately from the list rather
 * than derived from it, so they only match the list contents if the builder makes them match.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ExplorerTreeResponseDTO {
    
    @JsonProperty("testCases")
    private List<TestCaseDTO> testCases;
    
    /**
     * Supplied by the caller and never read from testCases.size(), so the two can differ if the
     * caller computes them differently.
     */
    @JsonProperty("testCaseCount")
    private int testCaseCount;
    
    @JsonProperty("totalPageCount")
    private int totalPageCount;
    
    @JsonProperty("totalTransactionCount")
    private int totalTransactionCount;
    
    @JsonProperty("userLevels")
    private List<Integer> userLevels;

    // Constructors
    public ExplorerTreeResponseDTO() {}

    /**
     * Stores both list references as given, without copying them or checking them for null.
     */
    public ExplorerTreeResponseDTO(List<TestCaseDTO> testCases, int testCaseCount, 
                                   int totalPageCount, int totalTransactionCount,
                                   List<Integer> userLevels) {
        this.testCases = testCases;
        this.testCaseCount = testCaseCount;
        this.totalPageCount = totalPageCount;
        this.totalTransactionCount = totalTransactionCount;
        this.userLevels = userLevels;
    }

    // Getters and Setters
    public List<TestCaseDTO> getTestCases() { return testCases; }
    public void setTestCases(List<TestCaseDTO> testCases) { this.testCases = testCases; }

    public int getTestCaseCount() { return testCaseCount; }
    public void setTestCaseCount(int testCaseCount) { this.testCaseCount = testCaseCount; }

    public int getTotalPageCount() { return totalPageCount; }
    public void setTotalPageCount(int totalPageCount) { this.totalPageCount = totalPageCount; }

    public int getTotalTransactionCount() { return totalTransactionCount; }
    public void setTotalTransactionCount(int totalTransactionCount) { this.totalTransactionCount = totalTransactionCount; }

    public List<Integer> getUserLevels() { return userLevels; }
    public void setUserLevels(List<Integer> userLevels) { this.userLevels = userLevels; }

    @Override
    public String toString() {
        // Prints only the size of the test case list, or 0 when it is null, which keeps log lines
        // short for large trees. The userLevels list is printed in full.
        return "ExplorerTreeResponseDTO{" +
                "testCaseCount=" + testCaseCount +
                ", totalPageCount=" + totalPageCount +
                ", totalTransactionCount=" + totalTransactionCount +
                ", testCases=" + (testCases != null ? testCases.size() : 0) +
                ", userLevels=" + userLevels +
                '}';
    }
}
