/* Stand-in for the outside load-test data model: an error recorded during a load test. */
package com.webperfcenter.util;

/**
 * An error (or warning) that occurred during a load test.
 * Note: inside this package the name shadows java.lang.Error.
 */
public class Error {

    private final String description;
    private final String longDescription;
    private final long time;
    private final boolean warningOnly;

    /**
     * @param description     short text
     * @param longDescription longer text, may be null or empty
     * @param time            when it occurred, epoch ms
     * @param warningOnly     true for a warning rather than a failure
     */
    public Error(String description, String longDescription, long time, boolean warningOnly) {
        this.description = description;
        this.longDescription = longDescription;
        this.time = time;
        this.warningOnly = warningOnly;
    }

    /** Short text of the error. */
    public String getDescription() {
        return description;
    }

    /** Longer text of the error; may be null or empty. */
    public String getLongDescription() {
        return longDescription;
    }

    /** When the error occurred, absolute time in epoch ms. */
    public long getTime() {
        return time;
    }

    /** True when this is only a warning, not a failure. */
    public boolean isWarningOnly() {
        return warningOnly;
    }
}
