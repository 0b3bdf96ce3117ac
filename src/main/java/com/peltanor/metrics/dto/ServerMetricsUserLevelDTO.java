package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metrics of one monitored server by user level, each under its key (e.g.
 * "cpuUserLevels").
 */
public class ServerMetricsUserLevelDTO {

    @JsonProperty("serverName")
    private String serverName;

    /**
     * The JSON key here is "hostname", unlike "serverHost" in ServerMetricsDTO.
     */
    @JsonProperty("hostname")
    private String hostname;

    /**
     * Insertion-ordered, so the JSON lists the metrics in the order added; a repeated key replaces
     * its list.
     */
    @JsonProperty("metrics")
    private Map<String, List<UserLevelValueDTO>> metrics = new LinkedHashMap<>();

    public ServerMetricsUserLevelDTO(String serverName, String hostname) {
        this.serverName = serverName;
        this.hostname = hostname;
    }

    public void addMetric(String key, List<UserLevelValueDTO> values) {
        metrics.put(key, values);
    }

    /**
     * The very list that addMetric stored under the key, so that adding to it adds to the DTO;
     * null when none is stored.
     */
    public List<UserLevelValueDTO> getMetric(String key) {
        return metrics.get(key);
    }
}
