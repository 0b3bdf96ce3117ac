/*
 * Holds one scatter point as a Jackson-mapped bean: an elapsed time and a duration as doubles, a
 * user count, and a success flag. It is filled either through the four-argument constructor or,
 * during deserialization, through the no-argument constructor and the setters.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScatterPlotPointDTO {

    @JsonProperty("elapsedTime")
    private double elapsedTime;

    @JsonProperty("duration")
    private double duration;

    @JsonProperty("userCount")
    private int userCount;

    @JsonProperty("success")
    private boolean success;

    public ScatterPlotPointDTO() {
    }

    /**
     * The arguments come in the order elapsed time, then duration; both are doubles, so swapping
     * them still compiles and the mistake only shows up as swapped values.
     */
    public ScatterPlotPointDTO(double elapsedTime, double duration, int userCount, boolean success) {
        this.elapsedTime = elapsedTime;
        this.duration = duration;
        this.userCount = userCount;
        this.success = success;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "ScatterPlotPointDTO{" +
            "elapsedTime=" + elapsedTime +
            ", duration=" + duration +
            ", userCount=" + userCount +
            ", success=" + success +
            '}';
    }
}
