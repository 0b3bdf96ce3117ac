package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One parameter substitution of a played-back request: the recorded value and the value sent
 * in its place.
 */
public class SubstitutionDTO {

    @JsonProperty("name")
    private String name;

    @JsonProperty("recordedValue")
    private String recordedValue;

    @JsonProperty("substitutedValue")
    private String substitutedValue;

    /**
     * The three values are stored as given; the JSON carries whatever the caller passed.
     */
    public SubstitutionDTO(String name, String recordedValue, String substitutedValue) {
        this.name = name;
        this.recordedValue = recordedValue;
        this.substitutedValue = substitutedValue;
    }
}
