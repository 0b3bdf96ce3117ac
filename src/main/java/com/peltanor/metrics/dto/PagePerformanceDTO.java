/*
 * A Jackson-mapped summary of one page's performance. It holds the test case and page names, a
 * display color, the peak average duration along with when it occurred and the user count at that
 * moment, a base duration, and a per-user-level series of data points. The class stores the values
 * it is given and derives nothing from userLevelData.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PagePerformanceDTO {
    @JsonProperty("testcase")
    private String testcase;
    
    @JsonProperty("pageName")
    private String pageName;
    
    @JsonProperty("color")
    private String color;
    
    @JsonProperty("peakAvgDur")
    private double peakAvgDur;
    
    /**
     * Stored as a String, so the class imposes no time format. Whatever text the producer supplies
     * is passed through to the JSON.
     */
    @JsonProperty("peakTime")
    private String peakTime;
    
    @JsonProperty("peakUsers")
    private int peakUsers;
    
    /**
     * Kept separate from peakAvgDur so a consumer can compare the base duration against the peak.
     * This class computes neither value.
     */
    @JsonProperty("baseDur")
    private double baseDur;
    
    @JsonProperty("userLevelData")
    private List<UserLevelDataPointDTO> userLevelData;
    
    @JsonProperty("url")
    private String url;

    // Constructors
    public PagePerformanceDTO() {}

    /**
     * The nine arguments follow the field order. Both durations are doubles and sit in positions 4
     * and 7, so swapping them compiles without error.
     */
    public PagePerformanceDTO(String testcase, String pageName, String color, double peakAvgDur, 
                             String peakTime, int peakUsers, double baseDur, 
                             List<UserLevelDataPointDTO> userLevelData, String url) {
        this.testcase = testcase;
        this.pageName = pageName;
        this.color = color;
        this.peakAvgDur = peakAvgDur;
        this.peakTime = peakTime;
        this.peakUsers = peakUsers;
        this.baseDur = baseDur;
        this.userLevelData = userLevelData;
        this.url = url;
    }

    // Getters and Setters
    public String getTestcase() { return testcase; }
    public void setTestcase(String testcase) { this.testcase = testcase; }

    public String getPageName() { return pageName; }
    public void setPageName(String pageName) { this.pageName = pageName; }

    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }

    public double getPeakAvgDur() { return peakAvgDur; }
    public void setPeakAvgDur(double peakAvgDur) { this.peakAvgDur = peakAvgDur; }

    public String getPeakTime() { return peakTime; }
    public void setPeakTime(String peakTime) { this.peakTime = peakTime; }

    public int getPeakUsers() { return peakUsers; }
    public void setPeakUsers(int peakUsers) { this.peakUsers = peakUsers; }

    public double getBaseDur() { return baseDur; }
    public void setBaseDur(double baseDur) { this.baseDur = baseDur; }

    public List<UserLevelDataPointDTO> getUserLevelData() { return userLevelData; }
    public void setUserLevelData(List<UserLevelDataPointDTO> userLevelData) { this.userLevelData = userLevelData; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    @Override
    public String toString() {
        // Logs the data point count under the label userLevelDataPoints, which differs from the
        // JSON key userLevelData. A null list prints as 0.
        return "PagePerformanceDTO{" +
                "testcase='" + testcase + '\'' +
                ", pageName='" + pageName + '\'' +
                ", color='" + color + '\'' +
                ", peakAvgDur=" + peakAvgDur +
                ", peakTime='" + peakTime + '\'' +
                ", peakUsers=" + peakUsers +
                ", baseDur=" + baseDur +
                ", userLevelDataPoints=" + (userLevelData != null ? userLevelData.size() : 0) +
                ", url='" + url + '\'' +
                '}';
    }
}
