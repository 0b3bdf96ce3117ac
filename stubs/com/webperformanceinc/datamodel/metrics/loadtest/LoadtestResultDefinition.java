/* Stand-in for the outside load-test data model: the set definitions of a load-test result. */
package com.webperformanceinc.datamodel.metrics.loadtest;

import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;

/**
 * The set definitions of a load-test result; here, the one of its test summary.
 */
public class LoadtestResultDefinition {

    private final MetricSetDefinition testSummaryDefinition;

    LoadtestResultDefinition(MetricSetDefinition testSummaryDefinition) {
        this.testSummaryDefinition = testSummaryDefinition;
    }

    /** The columns of the test summary; its set id finds the summary in the metric set map. */
    public MetricSetDefinition getTestSummaryDefinition() {
        return testSummaryDefinition;
    }
}
