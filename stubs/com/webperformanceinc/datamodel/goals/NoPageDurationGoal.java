/* Stand-in for the outside load-test data model: the absence of a page duration goal. */
package com.webperformanceinc.datamodel.goals;

/**
 * Marker for "no goal"; callers test for it with instanceof.
 */
public class NoPageDurationGoal extends PageDurationGoal {

    /**
     * Creates the marker. It holds no maximum (0).
     */
    public NoPageDurationGoal() {
        super(0);
    }
}
