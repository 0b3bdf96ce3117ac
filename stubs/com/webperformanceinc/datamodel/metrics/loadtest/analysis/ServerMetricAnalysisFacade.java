/* Stand-in for the outside load-test data model: the analysis view of one server metric. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.metrics.MetricDefinition;

/**
 * One metric (column) of a monitored server.
 */
public class ServerMetricAnalysisFacade {

    private final MetricDefinition metricDef;

    /** Creates the view of a server metric column, e.g. "CPU %". */
    public ServerMetricAnalysisFacade(MetricDefinition metricDef) {
        this.metricDef = metricDef;
    }

    /** The metric's column. */
    public MetricDefinition getMetricDef() {
        return metricDef;
    }
}
