/*
 * A Jackson-mapped row pairing an error description with how many times it occurred and what
 * percentage that count represents. The class only stores these values and never derives the
 * percentage from the count.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorSummaryDTO {
    @JsonProperty("errorDescription")
    private String errorDescription;
    
    @JsonProperty("count")
    private int count;
    
    /**
     * Stored as given, with no check on its range or scale.
     */
    @JsonProperty("percentage")
    private double percentage;

    // Constructors
    public ErrorSummaryDTO() {}

    public ErrorSummaryDTO(String errorDescription, int count, double percentage) {
        this.errorDescription = errorDescription;
        this.count = count;
        this.percentage = percentage;
    }

    /**
     * Sets the percentage to 0.0 so the count can be recorded before a total is known. The caller
     * sets the real share later with setPercentage.
     */
    public ErrorSummaryDTO(String errorDescription, int count) {
        this.errorDescription = errorDescription;
        this.count = count;
        this.percentage = 0.0;
    }

    // Getters and Setters
    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    @Override
    public String toString() {
        // Used for logging only. Jackson writes the JSON from the annotated fields, not from this
        // string.
        return "ErrorSummaryDTO{" +
                "errorDescription='" + errorDescription + '\'' +
                ", count=" + count +
                ", percentage=" + percentage +
                '}';
    }
}
