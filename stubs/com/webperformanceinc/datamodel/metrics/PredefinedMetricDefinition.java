/* Stand-in for the outside load-test data model: the well-known metric columns. */
package com.webperformanceinc.datamodel.metrics;

/**
 * The well-known metric columns. The comment on each constant gives the type of its cells.
 */
public class PredefinedMetricDefinition extends MetricDefinition {

    /** Long: ms since the test start. */
    public static final PredefinedMetricDefinition ELAPSED_TIME = new PredefinedMetricDefinition("Elapsed Time");
    /** Integer: active users. */
    public static final PredefinedMetricDefinition TOTAL_USERS = new PredefinedMetricDefinition("Users");
    /** Integer: users busy or waiting. */
    public static final PredefinedMetricDefinition BUSY_USERS = new PredefinedMetricDefinition("Busy Users");
    /** UserLevel: the user level of a merged sample. */
    public static final PredefinedMetricDefinition USER_LEVEL = new PredefinedMetricDefinition("User Level");

    /** Long: average duration, ms. */
    public static final PredefinedMetricDefinition AVG_DUR = new PredefinedMetricDefinition("Average Duration");
    /** Long: minimum duration, ms. */
    public static final PredefinedMetricDefinition MIN_DUR = new PredefinedMetricDefinition("Minimum Duration");
    /** Long: maximum duration, ms. */
    public static final PredefinedMetricDefinition MAX_DUR = new PredefinedMetricDefinition("Maximum Duration");
    /** Long: standard deviation of the duration, ms. */
    public static final PredefinedMetricDefinition DURATION_STANDARD_DEVIATION =
            new PredefinedMetricDefinition("Duration Standard Deviation");

    /** Long: average page duration, ms. */
    public static final PredefinedMetricDefinition AVG_PAGE_DUR = new PredefinedMetricDefinition("Average Page Duration");
    /** Long: minimum page duration, ms. */
    public static final PredefinedMetricDefinition MIN_PAGE_DUR = new PredefinedMetricDefinition("Minimum Page Duration");
    /** Long: maximum page duration, ms. */
    public static final PredefinedMetricDefinition MAX_PAGE_DUR = new PredefinedMetricDefinition("Maximum Page Duration");

    /** Long: average time to first byte, ms. */
    public static final PredefinedMetricDefinition AVG_TTFB = new PredefinedMetricDefinition("Average TTFB");
    /** Long: minimum time to first byte, ms. */
    public static final PredefinedMetricDefinition MIN_TTFB = new PredefinedMetricDefinition("Minimum TTFB");
    /** Long: maximum time to first byte, ms. */
    public static final PredefinedMetricDefinition MAX_TTFB = new PredefinedMetricDefinition("Maximum TTFB");

    /** Long: count of completions. */
    public static final PredefinedMetricDefinition COMPLETIONS = new PredefinedMetricDefinition("Completions");
    /** Long: count of successes. */
    public static final PredefinedMetricDefinition SUCCESSES = new PredefinedMetricDefinition("Successes");
    /** Long: count of failures. */
    public static final PredefinedMetricDefinition FAILURES = new PredefinedMetricDefinition("Failures");
    /** Long: count of repeats. */
    public static final PredefinedMetricDefinition REPEATS = new PredefinedMetricDefinition("Repeats");
    /** Float: failures as a fraction 0..1. */
    public static final PredefinedMetricDefinition FAILURE_RATE = new PredefinedMetricDefinition("Failure Rate");

    /** Long: count of pages completed. */
    public static final PredefinedMetricDefinition PAGES_COMPLETED = new PredefinedMetricDefinition("Pages Completed");
    /** Long: count of pages failed. */
    public static final PredefinedMetricDefinition PAGES_FAILED = new PredefinedMetricDefinition("Pages Failed");
    /** Long: count of pages failed, all pages together. */
    public static final PredefinedMetricDefinition TOTAL_PAGES_FAILED = new PredefinedMetricDefinition("Total Pages Failed");
    /** Float: page failures as a fraction 0..1. */
    public static final PredefinedMetricDefinition PAGE_FAILURE_RATE = new PredefinedMetricDefinition("Page Failure Rate");
    /** Float: pages per second. */
    public static final PredefinedMetricDefinition PAGES_PER_SEC = new PredefinedMetricDefinition("Pages/sec");
    /** DurationDetailMetric: each recorded page duration with its time. */
    public static final PredefinedMetricDefinition PAGE_DURATION_DETAIL = new PredefinedMetricDefinition("Page Duration Detail");

    /** Float: hits per second. */
    public static final PredefinedMetricDefinition HITS_SEC = new PredefinedMetricDefinition("Hits/sec");
    /** Float: bytes in per second. */
    public static final PredefinedMetricDefinition BANDWIDTH_IN = new PredefinedMetricDefinition("Bandwidth In");
    /** Float: bytes out per second. */
    public static final PredefinedMetricDefinition BANDWIDTH_OUT = new PredefinedMetricDefinition("Bandwidth Out");
    /** Long: average size, bytes. */
    public static final PredefinedMetricDefinition SIZE_AVG = new PredefinedMetricDefinition("Average Size");
    /** Float: average speed, bytes per second. */
    public static final PredefinedMetricDefinition AVG_SPEED = new PredefinedMetricDefinition("Average Speed");
    /** Long: average wait for a resource, ms. */
    public static final PredefinedMetricDefinition RESOURCE_AVERAGE_WAIT_TIME =
            new PredefinedMetricDefinition("Resource Average Wait Time");

    private PredefinedMetricDefinition(String name) {
        super(name);
    }
}
