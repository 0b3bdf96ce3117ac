package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One error of a page or transaction, with the time it happened (ms since the test start), that
 * time as text, and the users active then.
 */
public class PageErrorDTO {

    @JsonProperty("timestamp")
    private long timestamp;

    @JsonProperty("timestampFormatted")
    private String timestampFormatted;

    @JsonProperty("errorType")
    private String errorType;

    @JsonProperty("message")
    private String message;

    @JsonProperty("url")
    private String url;

    @JsonProperty("userLevel")
    private int userLevel;

    /**
     * The JSON name is "isWarning", set here; the field has no getter.
     */
    @JsonProperty("isWarning")
    private boolean isWarning;

    /**
     * Each value is stored as given; the timestamp is ms since the test start, not epoch ms.
     */
    public PageErrorDTO(long timestamp, String timestampFormatted, String errorType, String message,
                        String url, int userLevel, boolean isWarning) {
        this.timestamp = timestamp;
        this.timestampFormatted = timestampFormatted;
        this.errorType = errorType;
        this.message = message;
        this.url = url;
        this.userLevel = userLevel;
        this.isWarning = isWarning;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }
}
