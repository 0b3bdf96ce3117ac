/* Stand-in for the outside load-test data model: the columns of a metric set. */
package com.webperformanceinc.datamodel.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ordered columns of a metric set, with the id under which the set is found.
 */
public class MetricSetDefinition {

    private final int setId;
    private final List<MetricDefinition> columns;

    /**
     * Creates a definition from its columns.
     *
     * @param setId the set id
     * @param columns the columns in order
     */
    public MetricSetDefinition(int setId, MetricDefinition... columns) {
        this(setId, Arrays.asList(columns));
    }

    /**
     * Creates a definition from its columns.
     *
     * @param setId the set id
     * @param columns the columns in order
     */
    public MetricSetDefinition(int setId, List<MetricDefinition> columns) {
        this.setId = setId;
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
    }

    /**
     * Creates a per-user-level definition: base's columns, then USER_LEVEL last.
     *
     * @param setId the set id
     * @param base the definition whose columns are copied
     */
    public MetricSetDefinition(int setId, MetricSetDefinition base) {
        this(setId, withUserLevel(base.columns));
    }

    private static List<MetricDefinition> withUserLevel(List<MetricDefinition> baseColumns) {
        List<MetricDefinition> result = new ArrayList<>(baseColumns);
        result.add(PredefinedMetricDefinition.USER_LEVEL);
        return result;
    }

    /**
     * Finds a column. A column matches when it is the same object or has an equal name.
     *
     * @param def the column to find
     * @return its index, or -1 when absent
     */
    public int findDefinitionIndex(MetricDefinition def) {
        if (def == null) {
            return -1;
        }
        for (int i = 0; i < columns.size(); i++) {
            MetricDefinition column = columns.get(i);
            if (column == def || (column.getName() != null && column.getName().equals(def.getName()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the number of columns
     */
    public int getNumberDefinitions() {
        return columns.size();
    }

    /**
     * @param index a column index, 0 to getNumberDefinitions() - 1
     * @return the column at that index
     */
    public MetricDefinition getDefinition(int index) {
        return columns.get(index);
    }

    /**
     * @return the set id
     */
    public int getSetId() {
        return setId;
    }
}
