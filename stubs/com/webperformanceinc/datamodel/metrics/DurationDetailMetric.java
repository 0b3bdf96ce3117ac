/* Stand-in for the outside load-test data model: recorded page durations of a sample. */
package com.webperformanceinc.datamodel.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * The page durations recorded in one sample period, each with its time.
 */
public class DurationDetailMetric {

    private final List<int[]> details = new ArrayList<>();

    /**
     * Creates an empty detail list.
     */
    public DurationDetailMetric() {
    }

    /**
     * Adds a recorded duration.
     *
     * @param timestamp ms since the test start
     * @param duration the duration, ms
     */
    public void addDetail(int timestamp, int duration) {
        details.add(new int[] {timestamp, duration});
    }

    /**
     * @return the number of recorded durations
     */
    public int getNumberDetails() {
        return details.size();
    }

    /**
     * @param i a detail index
     * @return its time, ms since the test start
     */
    public int getTimestamp(int i) {
        return details.get(i)[0];
    }

    /**
     * @param i a detail index
     * @return its duration, ms
     */
    public int getDuration(int i) {
        return details.get(i)[1];
    }
}
