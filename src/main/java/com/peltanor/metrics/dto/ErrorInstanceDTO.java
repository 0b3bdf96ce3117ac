/*
 * Carries one error occurrence to the JSON output. A caller creates it empty, fills the fields it
 * knows through the setters, and Jackson writes each field under its @JsonProperty name. Fields
 * never set keep Java's defaults (0, false or null), so httpStatus stays 0 and url and method stay
 * null unless a caller sets them.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One occurrence of an error. The index is the error's position in the result's error list, the
 * key to ask for its detail.
 */
public class ErrorInstanceDTO {

    @JsonProperty("index")
    private int index;

    @JsonProperty("timestamp")
    private long timestamp;

    @JsonProperty("timestampFormatted")
    private String timestampFormatted;

    @JsonProperty("description")
    private String description;

    @JsonProperty("warning")
    private boolean warning;

    @JsonProperty("url")
    private String url;

    @JsonProperty("method")
    private String method;

    @JsonProperty("httpStatus")
    private int httpStatus;

    @JsonProperty("hasDetail")
    private boolean hasDetail;

    @JsonProperty("userLevel")
    private int userLevel;

    public ErrorInstanceDTO() {
    }

    /**
     * The only getter: every other field can be written from Java but not read back.
     */
    public long getTimestamp() { return timestamp; }

    public void setIndex(int index) { this.index = index; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setTimestampFormatted(String timestampFormatted) { this.timestampFormatted = timestampFormatted; }
    public void setDescription(String description) { this.description = description; }
    public void setWarning(boolean warning) { this.warning = warning; }
    public void setUrl(String url) { this.url = url; }
    public void setMethod(String method) { this.method = method; }
    public void setHttpStatus(int httpStatus) { this.httpStatus = httpStatus; }
    public void setHasDetail(boolean hasDetail) { this.hasDetail = hasDetail; }
    public void setUserLevel(int userLevel) { this.userLevel = userLevel; }
}
