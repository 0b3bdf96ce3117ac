/* Stand-in for the outside load-test data model: a testcase of a load test. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.goals.NoPageDurationGoal;
import com.webperformanceinc.datamodel.goals.PageDurationGoal;
import com.webperformanceinc.realbrowsers.model.testcase.ITestcase;

/**
 * A testcase: its name and the duration goal that applies to its pages by default.
 */
public class Testcase implements ITestcase {

    private final String name;
    private final PageDurationGoal defaultDurationGoal;

    /**
     * @param name                testcase name
     * @param defaultDurationGoal goal for its pages; null for none (a NoPageDurationGoal)
     */
    public Testcase(String name, PageDurationGoal defaultDurationGoal) {
        this.name = name;
        this.defaultDurationGoal = defaultDurationGoal != null ? defaultDurationGoal : new NoPageDurationGoal();
    }

    /** Testcase name. */
    public String getName() {
        return name;
    }

    /** The goal for its pages; a NoPageDurationGoal when there is none. */
    @Override
    public PageDurationGoal getDefaultDurationGoal() {
        return defaultDurationGoal;
    }
}
