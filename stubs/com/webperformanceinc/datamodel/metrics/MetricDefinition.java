/* Stand-in for the outside load-test data model: a column of a metric set. */
package com.webperformanceinc.datamodel.metrics;

/**
 * One column of a metric set, known by its name.
 */
public class MetricDefinition {

    private final String name;

    /**
     * Creates a column definition.
     *
     * @param name the column name, e.g. "CPU %"
     */
    public MetricDefinition(String name) {
        this.name = name;
    }

    /**
     * @return the column name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
