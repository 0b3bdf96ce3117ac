/* Stand-in for the outside load-test data model: the metric sets of a result by set id. */
package com.webperformanceinc.datamodel.metrics.loadtest;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;

/**
 * The metric sets of a load-test result, found by the set id of their definition.
 */
public class MetricSetMap {

    private final Map<Integer, MetricSet> sets = new HashMap<>();

    MetricSetMap() {
    }

    /**
     * Registers a set under its definition's set id.
     *
     * @throws IllegalArgumentException when another set is already registered under that id
     */
    public void addSet(MetricSet set) {
        int setId = set.getSetDefinition().getSetId();
        MetricSet known = sets.putIfAbsent(setId, set);
        if (known != null && known != set) {
            throw new IllegalArgumentException("set id " + setId + " is already taken");
        }
    }

    /** The set registered under that id, or null. */
    public IMetricSet getSet(int setId) {
        return sets.get(setId);
    }
}
