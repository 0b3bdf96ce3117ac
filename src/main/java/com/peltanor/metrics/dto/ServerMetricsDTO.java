package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metrics of one monitored server over time, each series under its key (e.g.
 * "cpuTimeSeries").
 */
public class ServerMetricsDTO {

    @JsonProperty("serverName")
    private String serverName;

    @JsonProperty("serverHost")
    private String serverHost;

    /**
     * LinkedHashMap writes the series in the order first added.
     */
    @JsonProperty("metrics")
    private Map<String, List<TimeSeriesDTO>> metrics = new LinkedHashMap<>();

    public ServerMetricsDTO(String serverName, String serverHost) {
        this.serverName = serverName;
        this.serverHost = serverHost;
    }

    public void addMetric(String key, List<TimeSeriesDTO> series) {
        // A repeated key replaces the series but keeps its first position.
        metrics.put(key, series);
    }
}
