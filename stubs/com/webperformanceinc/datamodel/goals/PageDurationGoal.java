/* Stand-in for the outside load-test data model: a page duration goal. */
package com.webperformanceinc.datamodel.goals;

/**
 * A goal for page durations: pages should finish within a maximum duration.
 */
public class PageDurationGoal {

    private final int maxDuration;

    /**
     * Creates a goal.
     *
     * @param maxDuration the goal maximum, ms
     */
    public PageDurationGoal(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    /**
     * @return the goal maximum, ms
     */
    public int getMaxDuration() {
        return maxDuration;
    }
}
