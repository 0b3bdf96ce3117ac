/* Stand-in for the outside load-test data model: a group of like errors in a failure report. */
package com.webperformanceinc.report.failures;

/**
 * One group of errors with the same description and transaction: how often it occurred and
 * its first occurrence.
 */
public class ErrorModel {

    private final String description;
    private final com.webperfcenter.util.Error error;
    private final int count;
    private final long time;

    /**
     * @param description the group's description
     * @param error       the first occurrence
     * @param count       occurrences
     * @param time        the first occurrence's time, ms since the test start
     */
    public ErrorModel(String description, com.webperfcenter.util.Error error, int count, long time) {
        this.description = description;
        this.error = error;
        this.count = count;
        this.time = time;
    }

    /** Occurrences in the group. */
    public int getCount() {
        return count;
    }

    /** The group's description. */
    public String getDescription() {
        return description;
    }

    /** The first occurrence. */
    public com.webperfcenter.util.Error getError() {
        return error;
    }

    /** The first occurrence's time, ms since the test start. */
    public long getTime() {
        return time;
    }
}
