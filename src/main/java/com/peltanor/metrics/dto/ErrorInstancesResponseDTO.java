package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of the occurrences of an error, with the count of all matching occurrences and the
 * description they were filtered by.
 */
public class ErrorInstancesResponseDTO {

    @JsonProperty("instances")
    private List<ErrorInstanceDTO> instances;

    @JsonProperty("totalCount")
    private int totalCount;

    @JsonProperty("description")
    private String description;

    /**
     * Keeps the list passed in, not a copy. totalCount counts all matches, so it can exceed the
     * size of instances.
     */
    public ErrorInstancesResponseDTO(List<ErrorInstanceDTO> instances, int totalCount, String description) {
        this.instances = instances;
        this.totalCount = totalCount;
        this.description = description;
    }
}
