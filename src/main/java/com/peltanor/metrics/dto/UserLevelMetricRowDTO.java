/*
 * Holds one row of metrics for a single user level: success and failure counts, a failure rate,
 * size and speed averages, duration statistics, busy users and resource wait time. Jackson maps
 * each field to a JSON key of the same name. A row is built either empty, through the no-argument
 * constructor and then the setters, or all at once through the eleven-argument constructor. That
 * constructor leaves durStdDev at 0.0, so it has to be set on its own.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserLevelMetricRowDTO {
    /**
     * The annotation fixes the JSON key as "userLevel", so renaming the Java field does not change
     * the serialized name.
     */
    @JsonProperty("userLevel")
    private int userLevel;
    @JsonProperty("successes")
    private long successes;
    @JsonProperty("failures")
    private long failures;
    @JsonProperty("failureRate")
    private double failureRate;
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
    /**
     * This is not one of the constructor's arguments, so it stays 0.0 until setDurStdDev runs or a
     * JSON key supplies it.
     */
    @JsonProperty("durStdDev")
    private double durStdDev;

    /**
     * Creates an empty row that Jackson or a caller fills afterwards; every numeric field starts
     * at 0 or 0.0.
     */
    public UserLevelMetricRowDTO() {
    }

    /**
     * Arguments are stored in the order listed, and many share the type double, so swapping
     * minDur, avgDur and maxDur at a call site still compiles.
     */
    public UserLevelMetricRowDTO(int userLevel, long successes, long failures, double failureRate, long avgSize,
            double avgSpeed, double minDur, double avgDur, double maxDur, double busyUsers, double resourceWaitTime) {
        this.userLevel = userLevel;
        this.successes = successes;
        this.failures = failures;
        this.failureRate = failureRate;
        this.avgSize = avgSize;
        this.avgSpeed = avgSpeed;
        this.minDur = minDur;
        this.avgDur = avgDur;
        this.maxDur = maxDur;
        this.busyUsers = busyUsers;
        this.resourceWaitTime = resourceWaitTime;
    }

    // Getters and Setters
    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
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

    /**
     * This is the only method here that sets the spread of durations, since the full constructor
     * skips it.
     */
    public void setDurStdDev(double durStdDev) {
        this.durStdDev = durStdDev;
    }

    @Override
    public String toString() {
        // The text shows only userLevel, successes, failures, failureRate and avgDur; size, speed,
        // min and max durations, busy users, wait time and durStdDev never appear.
        return "UserLevelMetricRowDTO{" +
                "userLevel=" + userLevel +
                ", successes=" + successes +
                ", failures=" + failures +
                ", failureRate=" + failureRate +
                ", avgDur=" + avgDur +
                '}';
    }
}
