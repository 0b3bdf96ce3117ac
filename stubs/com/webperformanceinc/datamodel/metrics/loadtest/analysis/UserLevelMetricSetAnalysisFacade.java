/* Stand-in for the outside load-test data model: the analysis view of a set merged by user level. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;

/**
 * A metric set with one sample per user level, and its columns (USER_LEVEL last).
 */
public class UserLevelMetricSetAnalysisFacade {

    private final IMetricSet metricSet;
    private final MetricSetDefinition setDefinition;

    UserLevelMetricSetAnalysisFacade(IMetricSet metricSet, MetricSetDefinition setDefinition) {
        this.metricSet = metricSet;
        this.setDefinition = setDefinition;
    }

    /** The set, one sample per user level. */
    public IMetricSet getMetricSet() {
        return metricSet;
    }

    /** Its columns. */
    public MetricSetDefinition getSetDefinition() {
        return setDefinition;
    }
}
