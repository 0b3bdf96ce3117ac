package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One point of a chart with up to three series: x is the user level or the elapsed time, y1 to
 * y3 the series' values. A two-series point leaves y3 at 0.
 */
public class ChartDataPointDTO {

    @JsonProperty("x")
    private double x;

    @JsonProperty("y1")
    private double y1;

    @JsonProperty("y2")
    private double y2;

    @JsonProperty("y3")
    private double y3;

    /**
     * This constructor leaves y3 at 0, and JSON still writes it.
     */
    public ChartDataPointDTO(double x, double y1, double y2) {
        this.x = x;
        this.y1 = y1;
        this.y2 = y2;
    }

    public ChartDataPointDTO(double x, double y1, double y2, double y3) {
        this(x, y1, y2);
        this.y3 = y3;
    }
}
