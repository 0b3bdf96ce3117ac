/* Stand-in for the outside load-test data model: an error met in a real-browser step. */
package com.webperformanceinc.realbrowsers.model.exceptions;

import com.webperfcenter.trainer.model.PlaybackError;

/**
 * An error met while a real browser played back a step; it may keep a screenshot and the
 * page HTML.
 */
public class BrowserStepError extends PlaybackError {

    private final byte[] screenshot;
    private final String html;

    /**
     * @param description     short text
     * @param longDescription longer text, may be null or empty
     * @param time            when it occurred, epoch ms
     * @param warningOnly     true for a warning rather than a failure
     * @param metricSetId     metric set id of the recorded transaction played back
     * @param url             URL of the page, or null to take the recorded one
     * @param screenshot      screenshot image bytes, or null
     * @param html            page HTML, or null
     */
    public BrowserStepError(String description, String longDescription, long time, boolean warningOnly,
                            int metricSetId, String url, byte[] screenshot, String html) {
        super(description, longDescription, time, warningOnly, metricSetId, url);
        this.screenshot = screenshot != null ? screenshot.clone() : null;
        this.html = html;
    }

    /** The screenshot image bytes (a copy), or null. */
    public byte[] getScreenshot() {
        return screenshot != null ? screenshot.clone() : null;
    }

    /** The page HTML, or null. */
    public String getHTML() {
        return html;
    }

    /** True when a screenshot or the page HTML was kept, or the request and response were. */
    @Override
    public boolean hasDetailedPageInformation() {
        return screenshot != null || html != null || super.hasDetailedPageInformation();
    }
}
