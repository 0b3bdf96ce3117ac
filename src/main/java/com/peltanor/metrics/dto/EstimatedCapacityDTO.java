/*
 * Holds the outcome of a capacity estimate: min, max and exceeded user counts, each with its
 * duration, the thresholds used in the analysis, and a pass/fail row for each user level. The
 * nested CapacitySettings class records the duration and error limits. The nested
 * UserLevelCapacityResult class records one level's measurements together with the two threshold
 * checks. In each row, the status string is derived from the two checks once, inside the full
 * constructor.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Estimated Capacity DTO for capacity estimation analysis.
 * Contains min/max capacity, exceeded capacity, settings used, and user-level results.
 */
public class EstimatedCapacityDTO {
    
    /**
     * The six capacity fields use boxed Integer and Double, so each can be null, meaning no value
     * was found, and serialized that way instead of as 0.
     */
    @JsonProperty("minCapacity")
    private Integer minCapacity;
    
    @JsonProperty("minCapacityDurationMs")
    private Double minCapacityDurationMs;
    
    @JsonProperty("maxCapacity")
    private Integer maxCapacity;
    
    @JsonProperty("maxCapacityDurationMs")
    private Double maxCapacityDurationMs;
    
    /**
     * Paired with exceededCapacityDurationMs in the same way min and max are paired with their
     * durations. The class never computes either value.
     */
    @JsonProperty("exceededCapacity")
    private Integer exceededCapacity;
    
    @JsonProperty("exceededCapacityDurationMs")
    private Double exceededCapacityDurationMs;
    
    @JsonProperty("settings")
    private CapacitySettings settings;
    
    @JsonProperty("userLevelResults")
    private List<UserLevelCapacityResult> userLevelResults;
    
    /**
     * Capacity estimation settings used for the analysis.
     */
    public static class CapacitySettings {
        /**
         * This field is an int while the measured durationMs in each row is a double. The
         * comparison between them happens outside this class.
         */
        @JsonProperty("durationThresholdMs")
        private int durationThresholdMs;
        
        @JsonProperty("errorThresholdPercent")
        private double errorThresholdPercent;
        
        @JsonProperty("analysisMetric")
        private String analysisMetric;
        
        public CapacitySettings() {}
        
        /**
         * Copies the three values in as given. The class itself never compares them with any
         * measurement.
         */
        public CapacitySettings(int durationThresholdMs, double errorThresholdPercent, String analysisMetric) {
            this.durationThresholdMs = durationThresholdMs;
            this.errorThresholdPercent = errorThresholdPercent;
            this.analysisMetric = analysisMetric;
        }
        
        public int getDurationThresholdMs() { return durationThresholdMs; }
        public void setDurationThresholdMs(int durationThresholdMs) { this.durationThresholdMs = durationThresholdMs; }
        
        public double getErrorThresholdPercent() { return errorThresholdPercent; }
        public void setErrorThresholdPercent(double errorThresholdPercent) { this.errorThresholdPercent = errorThresholdPercent; }
        
        public String getAnalysisMetric() { return analysisMetric; }
        public void setAnalysisMetric(String analysisMetric) { this.analysisMetric = analysisMetric; }
    }
    
    /**
     * Result for a single user level showing pass/fail status.
     */
    public static class UserLevelCapacityResult {
        @JsonProperty("userLevel")
        private int userLevel;
        
        @JsonProperty("durationMs")
        private double durationMs;
        
        @JsonProperty("errorRate")
        private double errorRate;
        
        /**
         * Plain text rather than an enum. The constructor writes only "passed" or "failed", but
         * setStatus and Jackson accept any string.
         */
        @JsonProperty("status")
        private String status; // "passed" or "failed"
        
        @JsonProperty("durationPassed")
        private boolean durationPassed;
        
        @JsonProperty("errorPassed")
        private boolean errorPassed;
        
        /**
         * Leaves status null until a setter or Jackson deserialization fills it.
         */
        public UserLevelCapacityResult() {}
        
        /**
         * The status is derived only here. Both checks must hold for "passed", so
         * durationPassed=true with errorPassed=false gives "failed", and only true and true gives
         * "passed".
         */
        public UserLevelCapacityResult(int userLevel, double durationMs, double errorRate, boolean durationPassed, boolean errorPassed) {
            this.userLevel = userLevel;
            this.durationMs = durationMs;
            this.errorRate = errorRate;
            this.durationPassed = durationPassed;
            this.errorPassed = errorPassed;
            this.status = (durationPassed && errorPassed) ? "passed" : "failed";
        }
        
        public int getUserLevel() { return userLevel; }
        public void setUserLevel(int userLevel) { this.userLevel = userLevel; }
        
        public double getDurationMs() { return durationMs; }
        public void setDurationMs(double durationMs) { this.durationMs = durationMs; }
        
        public double getErrorRate() { return errorRate; }
        public void setErrorRate(double errorRate) { this.errorRate = errorRate; }
        
        public String getStatus() { return status; }
        /**
         * Stores the value directly. The setters for durationPassed and errorPassed do not
         * recompute status, so changing a check after construction leaves the old status in place.
         */
        public void setStatus(String status) { this.status = status; }
        
        public boolean isDurationPassed() { return durationPassed; }
        public void setDurationPassed(boolean durationPassed) { this.durationPassed = durationPassed; }
        
        public boolean isErrorPassed() { return errorPassed; }
        public void setErrorPassed(boolean errorPassed) { this.errorPassed = errorPassed; }
    }

    // Getters and Setters
    public Integer getMinCapacity() { return minCapacity; }
    public void setMinCapacity(Integer minCapacity) { this.minCapacity = minCapacity; }
    
    public Double getMinCapacityDurationMs() { return minCapacityDurationMs; }
    public void setMinCapacityDurationMs(Double minCapacityDurationMs) { this.minCapacityDurationMs = minCapacityDurationMs; }
    
    public Integer getMaxCapacity() { return maxCapacity; }
    public void setMaxCapacity(Integer maxCapacity) { this.maxCapacity = maxCapacity; }
    
    public Double getMaxCapacityDurationMs() { return maxCapacityDurationMs; }
    public void setMaxCapacityDurationMs(Double maxCapacityDurationMs) { this.maxCapacityDurationMs = maxCapacityDurationMs; }
    
    public Integer getExceededCapacity() { return exceededCapacity; }
    public void setExceededCapacity(Integer exceededCapacity) { this.exceededCapacity = exceededCapacity; }
    
    public Double getExceededCapacityDurationMs() { return exceededCapacityDurationMs; }
    public void setExceededCapacityDurationMs(Double exceededCapacityDurationMs) { this.exceededCapacityDurationMs = exceededCapacityDurationMs; }
    
    public CapacitySettings getSettings() { return settings; }
    public void setSettings(CapacitySettings settings) { this.settings = settings; }
    
    public List<UserLevelCapacityResult> getUserLevelResults() { return userLevelResults; }
    public void setUserLevelResults(List<UserLevelCapacityResult> userLevelResults) { this.userLevelResults = userLevelResults; }
}
