/*
 * Pairs a user level with an average duration as a small Jackson-mapped bean whose equals and
 * hashCode both use the two fields.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for user level data points in transaction metrics
 */
public class UserLevelDataPointDTO {
    
    @JsonProperty("userLevel")
    private int userLevel;
    
    @JsonProperty("avgDur")
    private double avgDur;
    
    // Default constructor
    public UserLevelDataPointDTO() {}
    
    // Constructor
    public UserLevelDataPointDTO(int userLevel, double avgDur) {
        this.userLevel = userLevel;
        this.avgDur = avgDur;
    }
    
    // Getters and Setters
    public int getUserLevel() {
        return userLevel;
    }
    
    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }
    
    public double getAvgDur() {
        return avgDur;
    }
    
    public void setAvgDur(double avgDur) {
        this.avgDur = avgDur;
    }
    
    @Override
    public String toString() {
        return "UserLevelDataPointDTO{" +
                "userLevel=" + userLevel +
                ", avgDur=" + avgDur +
                '}';
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() keeps subclass instances unequal to this type, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        
        UserLevelDataPointDTO that = (UserLevelDataPointDTO) o;
        
        if (userLevel != that.userLevel) return false;
        // Double.compare makes NaN durations equal and separates 0.0 from -0.0, consistent with
        // the bit-based hash below.
        return Double.compare(that.avgDur, avgDur) == 0;
    }
    
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = userLevel;
        temp = Double.doubleToLongBits(avgDur);
        // E.g. userLevel 2 with avgDur 1.0: the bits 0x3FF0000000000000 fold to 1072693248, so the
        // hash is 31*2+1072693248 = 1072693310.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
