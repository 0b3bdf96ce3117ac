/* Stand-in for the outside load-test data model: an entry of the load profile (a testcase). */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.realbrowsers.model.testcase.ITestcase;

/**
 * An entry of the load profile: the testcase that it runs.
 */
public class ProfileEntry {

    private final Testcase testcase;

    ProfileEntry(Testcase testcase) {
        this.testcase = testcase;
    }

    /** The testcase that this entry runs. */
    public ITestcase getITestcase() {
        return testcase;
    }

    Testcase getTestcase() {
        return testcase;
    }
}
