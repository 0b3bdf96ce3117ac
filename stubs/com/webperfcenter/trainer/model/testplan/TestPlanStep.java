/* Stand-in for the outside load-test data model: one step of a test plan. */
package com.webperfcenter.trainer.model.testplan;

/**
 * One step of a test plan: a plateau holding a user level, or a ramp moving to one.
 */
public class TestPlanStep implements IHumanReadableTestPlanStep {

    private final boolean plateau;
    private final long startTimeMillis;
    private final long durationMillis;
    private final int userLevel;

    /**
     * @param plateau         true for a plateau, false for a ramp
     * @param startTimeMillis when the step starts, ms since the test start
     * @param durationMillis  how long the step lasts, ms
     * @param userLevel       planned users (for a ramp, the users it ramps to)
     */
    public TestPlanStep(boolean plateau, long startTimeMillis, long durationMillis, int userLevel) {
        this.plateau = plateau;
        this.startTimeMillis = startTimeMillis;
        this.durationMillis = durationMillis;
        this.userLevel = userLevel;
    }

    @Override
    public boolean isPlateau() {
        return plateau;
    }

    @Override
    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    @Override
    public long getDurationMillis() {
        return durationMillis;
    }

    @Override
    public int getUserLevel() {
        return userLevel;
    }
}
