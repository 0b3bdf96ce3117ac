package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One point of a time series: the elapsed time of a sample, its value and the users active then.
 */
public class TimeSeriesDTO {

    @JsonProperty("timestamp")
    private long timestamp;

    @JsonProperty("value")
    private double value;

    @JsonProperty("users")
    private int users;

    /**
     * The timestamp is a sample's elapsed time, not an epoch time.
     */
    public TimeSeriesDTO(long timestamp, double value, int users) {
        this.timestamp = timestamp;
        this.value = value;
        this.users = users;
    }
}
