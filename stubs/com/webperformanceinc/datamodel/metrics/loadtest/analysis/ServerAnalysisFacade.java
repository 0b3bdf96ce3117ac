/* Stand-in for the outside load-test data model: the analysis view of one monitored server. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A monitored server: its time set of named metric columns (e.g. "CPU %") beside ELAPSED_TIME
 * and TOTAL_USERS, and those metrics by user level. Made by LoadtestResult.addServer.
 */
public class ServerAnalysisFacade {

    private final LoadtestResult result;
    private final String name;
    private final MetricSet metricSet;
    private final MetricSetDefinition userlevelDefinition;

    /**
     * Creates a server; LoadtestResult.addServer calls it and lists the server (a server made
     * otherwise is not part of the result).
     */
    public ServerAnalysisFacade(LoadtestResult result, String name, MetricSet metricSet) {
        this.result = result;
        this.name = name;
        this.metricSet = metricSet;
        MetricSetDefinition def = metricSet.getSetDefinition();
        List<MetricDefinition> metrics = new ArrayList<>();
        for (int i = 0; i < def.getNumberDefinitions(); i++) {
            MetricDefinition column = def.getDefinition(i);
            if (!column.getName().equals(PredefinedMetricDefinition.ELAPSED_TIME.getName())
                    && !column.getName().equals(PredefinedMetricDefinition.TOTAL_USERS.getName())) {
                metrics.add(column);
            }
        }
        this.userlevelDefinition = new MetricSetDefinition(def.getSetId(), new MetricSetDefinition(def.getSetId(), metrics));
    }

    /** Server name, "name@host". */
    public String getName() {
        return name;
    }

    /** The server time set. */
    public IMetricSet getMetricSet() {
        return metricSet;
    }

    /** The server time set's columns: ELAPSED_TIME, TOTAL_USERS and the named metrics. */
    public MetricSetDefinition getSetDefinition() {
        return metricSet.getSetDefinition();
    }

    /** The metric columns merged by the analysis user levels; USER_LEVEL is the last column. */
    public IMetricSet getUserlevelMetricSet() {
        return new LoadtestAnalysisFacade(result).mergeByUserLevel(userlevelDefinition, metricSet);
    }

    /** Columns of the user-level set: the metric columns (no ELAPSED_TIME nor TOTAL_USERS), then USER_LEVEL. */
    public MetricSetDefinition getUserlevelSetDefinition() {
        return userlevelDefinition;
    }
}
