package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One value of a metric at one user level.
 */
public class UserLevelValueDTO {

    @JsonProperty("userLevel")
    private int userLevel;

    @JsonProperty("value")
    private double value;

    /**
     * One value of one metric at that user level.
     */
    public UserLevelValueDTO(int userLevel, double value) {
        this.userLevel = userLevel;
        this.value = value;
    }
}
