/*
 * Pairs a list of user levels with a list of PagePerformanceDTO entries for JSON output. Both
 * lists are stored by reference, and both are null after the no-argument constructor.
 */
package com.peltanor.metrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for slowest pages analysis.
 * Contains the user levels and a list of page performance metrics.
 */
public class SlowestPagesResponseDTO {

    @JsonProperty("userLevels")
    private List<Integer> userLevels;

    @JsonProperty("pages")
    private List<PagePerformanceDTO> pages;

    public SlowestPagesResponseDTO() {
    }

    public SlowestPagesResponseDTO(List<Integer> userLevels, List<PagePerformanceDTO> pages) {
        this.userLevels = userLevels;
        this.pages = pages;
    }

    public List<Integer> getUserLevels() {
        return userLevels;
    }

    public void setUserLevels(List<Integer> userLevels) {
        this.userLevels = userLevels;
    }

    public List<PagePerformanceDTO> getPages() {
        return pages;
    }

    public void setPages(List<PagePerformanceDTO> pages) {
        this.pages = pages;
    }

    @Override
    public String toString() {
        // Prints only the sizes of the two lists, so a null list and an empty list both show as 0;
        // for example, three levels and no pages give "userLevels=3 levels, pages=0 pages".
        return "SlowestPagesResponseDTO{" +
            "userLevels=" + (userLevels != null ? userLevels.size() : 0) + " levels" +
            ", pages=" + (pages != null ? pages.size() : 0) + " pages" +
            '}';
    }
}
