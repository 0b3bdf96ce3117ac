/*
 * A Jackson-mapped data holder describing one error in detail. It carries the request and response
 * text, truncation flags for both bodies, a list of substitutions, an optional second set of
 * request and response fields grouped behind hasOriginal, and an optional screenshot string. Each
 * field has its own JSON key through @JsonProperty. A caller fills the object through its setters,
 * because the only constructor is the empty one. The class never checks that the flags agree with
 * the text fields, so keeping them consistent is up to whoever fills it.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unset String and List fields stay null and unset boolean flags stay false, so a freshly built
 * instance describes no request, no response and no original.
 */
public class ErrorDetailDTO {
    /**
     * Boolean getters here are named isHasDetail and the like, and the field annotation keeps the
     * JSON key as "hasDetail".
     */
    @JsonProperty("hasDetail")
    private boolean hasDetail;
    
    /**
     * Filled independently of hasDetail, so a reader of the JSON should pick between this message
     * and the request and response fields by looking at the flag.
     */
    @JsonProperty("noDetailMessage")
    private String noDetailMessage;
    
    @JsonProperty("requestLine")
    private String requestLine;
    
    @JsonProperty("requestHeaders")
    private String requestHeaders;
    
    @JsonProperty("requestContent")
    private String requestContent;
    
    /**
     * Held apart from requestContent because the string alone cannot show whether it was cut
     * short.
     */
    @JsonProperty("requestContentTruncated")
    private boolean requestContentTruncated;
    
    @JsonProperty("responseStatus")
    private String responseStatus;
    
    @JsonProperty("responseHeaders")
    private String responseHeaders;
    
    @JsonProperty("responseContent")
    private String responseContent;
    
    /**
     * Refers only to responseContent. The originalResponseContent field below has no flag of its
     * own.
     */
    @JsonProperty("responseContentTruncated")
    private boolean responseContentTruncated;
    
    /**
     * Holds a list of SubstitutionDTO entries. It stays null until set, and a null list is a
     * different state from an empty one.
     */
    @JsonProperty("substitutions")
    private List<SubstitutionDTO> substitutions;
    
    /**
     * Groups the six original* fields that follow. As with hasDetail, nothing here clears or fills
     * them when the flag changes.
     */
    @JsonProperty("hasOriginal")
    private boolean hasOriginal;
    
    @JsonProperty("originalRequestLine")
    private String originalRequestLine;
    
    @JsonProperty("originalRequestHeaders")
    private String originalRequestHeaders;
    
    @JsonProperty("originalRequestContent")
    private String originalRequestContent;
    
    @JsonProperty("originalResponseStatus")
    private String originalResponseStatus;
    
    @JsonProperty("originalResponseHeaders")
    private String originalResponseHeaders;
    
    @JsonProperty("originalResponseContent")
    private String originalResponseContent;
    
    /**
     * Kept as a single String in the JSON payload, so binary image data has to be encoded before
     * it is set.
     */
    @JsonProperty("screenshotBase64")
    private String screenshotBase64;
    
    // Constructors
    public ErrorDetailDTO() {}
    
    // Getters and Setters
    public boolean isHasDetail() { return hasDetail; }
    public void setHasDetail(boolean hasDetail) { this.hasDetail = hasDetail; }
    
    public String getNoDetailMessage() { return noDetailMessage; }
    public void setNoDetailMessage(String noDetailMessage) { this.noDetailMessage = noDetailMessage; }
    
    public String getRequestLine() { return requestLine; }
    public void setRequestLine(String requestLine) { this.requestLine = requestLine; }
    
    public String getRequestHeaders() { return requestHeaders; }
    public void setRequestHeaders(String requestHeaders) { this.requestHeaders = requestHeaders; }
    
    public String getRequestContent() { return requestContent; }
    public void setRequestContent(String requestContent) { this.requestContent = requestContent; }
    
    public boolean isRequestContentTruncated() { return requestContentTruncated; }
    public void setRequestContentTruncated(boolean requestContentTruncated) { this.requestContentTruncated = requestContentTruncated; }
    
    public String getResponseStatus() { return responseStatus; }
    public void setResponseStatus(String responseStatus) { this.responseStatus = responseStatus; }
    
    public String getResponseHeaders() { return responseHeaders; }
    public void setResponseHeaders(String responseHeaders) { this.responseHeaders = responseHeaders; }
    
    public String getResponseContent() { return responseContent; }
    public void setResponseContent(String responseContent) { this.responseContent = responseContent; }
    
    public boolean isResponseContentTruncated() { return responseContentTruncated; }
    public void setResponseContentTruncated(boolean responseContentTruncated) { this.responseContentTruncated = responseContentTruncated; }
    
    public List<SubstitutionDTO> getSubstitutions() { return substitutions; }
    /**
     * The list reference is stored as given, so later changes to the caller's list also show
     * through this object and its JSON.
     */
    public void setSubstitutions(List<SubstitutionDTO> substitutions) { this.substitutions = substitutions; }
    
    public boolean isHasOriginal() { return hasOriginal; }
    public void setHasOriginal(boolean hasOriginal) { this.hasOriginal = hasOriginal; }
    
    public String getOriginalRequestLine() { return originalRequestLine; }
    public void setOriginalRequestLine(String originalRequestLine) { this.originalRequestLine = originalRequestLine; }
    
    public String getOriginalRequestHeaders() { return originalRequestHeaders; }
    public void setOriginalRequestHeaders(String originalRequestHeaders) { this.originalRequestHeaders = originalRequestHeaders; }
    
    public String getOriginalRequestContent() { return originalRequestContent; }
    public void setOriginalRequestContent(String originalRequestContent) { this.originalRequestContent = originalRequestContent; }
    
    public String getOriginalResponseStatus() { return originalResponseStatus; }
    public void setOriginalResponseStatus(String originalResponseStatus) { this.originalResponseStatus = originalResponseStatus; }
    
    public String getOriginalResponseHeaders() { return originalResponseHeaders; }
    public void setOriginalResponseHeaders(String originalResponseHeaders) { this.originalResponseHeaders = originalResponseHeaders; }
    
    public String getOriginalResponseContent() { return originalResponseContent; }
    public void setOriginalResponseContent(String originalResponseContent) { this.originalResponseContent = originalResponseContent; }
    
    public String getScreenshotBase64() { return screenshotBase64; }
    public void setScreenshotBase64(String screenshotBase64) { this.screenshotBase64 = screenshotBase64; }
}
