/* Stand-in for the outside load-test data model: one step of a test plan. */
package com.webperfcenter.trainer.model.testplan;

/**
 * One step of a test plan: a plateau holding a user level, or a ramp moving to one.
 */
public interface IHumanReadableTestPlanStep {

    /** True for a plateau, false for a ramp. */
    boolean isPlateau();

    /** When the step starts, ms since the test start. */
    long getStartTimeMillis();

    /** How long the step lasts, ms. */
    long getDurationMillis();

    /** Planned users: those a plateau holds, or those a ramp ramps to. */
    int getUserLevel();
}
