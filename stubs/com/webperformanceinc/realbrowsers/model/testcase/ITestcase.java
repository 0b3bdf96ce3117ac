/* Stand-in for the outside load-test data model: a testcase. */
package com.webperformanceinc.realbrowsers.model.testcase;

import com.webperformanceinc.datamodel.goals.PageDurationGoal;

/**
 * A testcase, as far as its page duration goal.
 */
public interface ITestcase {

    /**
     * @return the goal that applies to its pages by default, possibly a NoPageDurationGoal
     */
    PageDurationGoal getDefaultDurationGoal();
}
