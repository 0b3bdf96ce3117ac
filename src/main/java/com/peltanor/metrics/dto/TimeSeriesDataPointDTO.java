/*
 * Carries one point of a time series as a mutable bean; Jackson maps each private field to the
 * JSON key in its annotation through the getters and setters. It has only the implicit no-argument
 * constructor, so a caller builds a point by setting fields one at a time. Any numeric field not
 * set stays 0, and elapsedTimeFormatted stays null. Nothing here checks that the values agree,
 * such as minDur, avgDur and maxDur being in order or failureRate matching successes and failures.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for individual time series data points
 */
public class TimeSeriesDataPointDTO {
    
    @JsonProperty("elapsedTime")
    private double elapsedTime;
    
    /**
     * Kept beside elapsedTime as a separate string; setting one never updates the other.
     */
    @JsonProperty("elapsedTimeFormatted")
    private String elapsedTimeFormatted;
    
    @JsonProperty("successes")
    private long successes;
    
    @JsonProperty("failures")
    private long failures;
    
    @JsonProperty("failureRate")
    private double failureRate;
    
    /**
     * avgSize is a long while avgSpeed and the durations are doubles, so the caller must drop or
     * round any fraction before calling setAvgSize.
     */
    @JsonProperty("avgSize")
    private long avgSize;
    
    @JsonProperty("avgSpeed")
    private double avgSpeed;
    
    @JsonProperty("minDur")
    private double minDur;
    
    @JsonProperty("avgDur")
    private double avgDur;
    
    @JsonProperty("maxDur")
    private double maxDur;
    
    @JsonProperty("busyUsers")
    private double busyUsers;
    
    @JsonProperty("resourceWaitTime")
    private double resourceWaitTime;
    
    @JsonProperty("durStdDev")
    private double durStdDev;
    
    // Getters and Setters
    public double getElapsedTime() {
        return elapsedTime;
    }
    
    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
    
    public String getElapsedTimeFormatted() {
        return elapsedTimeFormatted;
    }
    
    public void setElapsedTimeFormatted(String elapsedTimeFormatted) {
        this.elapsedTimeFormatted = elapsedTimeFormatted;
    }
    
    public long getSuccesses() {
        return successes;
    }
    
    public void setSuccesses(long successes) {
        this.successes = successes;
    }
    
    public long getFailures() {
        return failures;
    }
    
    public void setFailures(long failures) {
        this.failures = failures;
    }
    
    public double getFailureRate() {
        return failureRate;
    }
    
    public void setFailureRate(double failureRate) {
        this.failureRate = failureRate;
    }
    
    public long getAvgSize() {
        return avgSize;
    }
    
    public void setAvgSize(long avgSize) {
        this.avgSize = avgSize;
    }
    
    public double getAvgSpeed() {
        return avgSpeed;
    }
    
    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }
    
    public double getMinDur() {
        return minDur;
    }
    
    public void setMinDur(double minDur) {
        this.minDur = minDur;
    }
    
    public double getAvgDur() {
        return avgDur;
    }
    
    public void setAvgDur(double avgDur) {
        this.avgDur = avgDur;
    }
    
    public double getMaxDur() {
        return maxDur;
    }
    
    public void setMaxDur(double maxDur) {
        this.maxDur = maxDur;
    }
    
    public double getBusyUsers() {
        return busyUsers;
    }
    
    public void setBusyUsers(double busyUsers) {
        this.busyUsers = busyUsers;
    }
    
    public double getResourceWaitTime() {
        return resourceWaitTime;
    }
    
    public void setResourceWaitTime(double resourceWaitTime) {
        this.resourceWaitTime = resourceWaitTime;
    }
    
    public double getDurStdDev() {
        return durStdDev;
    }
    
    public void setDurStdDev(double durStdDev) {
        this.durStdDev = durStdDev;
    }
    
    @Override
    public String toString() {
        // Shows only four of the thirteen fields. E.g. a point at 30.0 with 10 successes, 1
        // failure and avgDur 250.5 prints TimeSeriesDataPointDTO{elapsedTime=30.0, successes=10,
        // failures=1, avgDur=250.5}.
        return "TimeSeriesDataPointDTO{" +
                "elapsedTime=" + elapsedTime +
                ", successes=" + successes +
                ", failures=" + failures +
                ", avgDur=" + avgDur +
                '}';
    }
}
