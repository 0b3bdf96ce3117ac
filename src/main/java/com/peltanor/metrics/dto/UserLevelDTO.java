/*
 * Holds the statistics for one user level, namely an average, p95, p99 and a sample count, as a
 * Jackson-mapped bean with value-based equality. equals and hashCode both use all five fields, so
 * two instances built from the same numbers match as map keys or set members. Changing a field
 * through a setter after insertion changes the hash and leaves the entry unreachable.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for user level statistics
 */
public class UserLevelDTO {
    
    @JsonProperty("userLevel")
    private int userLevel;
    
    @JsonProperty("average")
    private double average;
    
    @JsonProperty("p95")
    private double p95;
    
    @JsonProperty("p99")
    private double p99;
    
    @JsonProperty("samples")
    private int samples;
    
    // Default constructor
    public UserLevelDTO() {}
    
    // Constructor with fields
    public UserLevelDTO(int userLevel, double average, double p95, double p99, int samples) {
        this.userLevel = userLevel;
        this.average = average;
        this.p95 = p95;
        this.p99 = p99;
        this.samples = samples;
    }
    
    // Getters and Setters
    public int getUserLevel() {
        return userLevel;
    }
    
    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }
    
    public double getAverage() {
        return average;
    }
    
    public void setAverage(double average) {
        this.average = average;
    }
    
    public double getP95() {
        return p95;
    }
    
    public void setP95(double p95) {
        this.p95 = p95;
    }
    
    public double getP99() {
        return p99;
    }
    
    public void setP99(double p99) {
        this.p99 = p99;
    }
    
    public int getSamples() {
        return samples;
    }
    
    public void setSamples(int samples) {
        this.samples = samples;
    }
    
    @Override
    public String toString() {
        return "UserLevelDTO{" +
                "userLevel=" + userLevel +
                ", average=" + average +
                ", p95=" + p95 +
                ", p99=" + p99 +
                ", samples=" + samples +
                '}';
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass() rather than instanceof means a subclass instance never equals a
        // UserLevelDTO, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        
        UserLevelDTO that = (UserLevelDTO) o;
        
        if (userLevel != that.userLevel) return false;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which matches the doubleToLongBits values that hashCode uses.
        if (Double.compare(that.average, average) != 0) return false;
        if (Double.compare(that.p95, p95) != 0) return false;
        if (Double.compare(that.p99, p99) != 0) return false;
        return samples == that.samples;
    }
    
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = userLevel;
        temp = Double.doubleToLongBits(average);
        // Folds the 64-bit pattern to 32 bits by XORing its high and low halves. E.g. userLevel 2,
        // all doubles 0.0 and samples 3 step through 62, 1922 and 59582, then end at 1847045.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(p95);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(p99);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + samples;
        return result;
    }
}
