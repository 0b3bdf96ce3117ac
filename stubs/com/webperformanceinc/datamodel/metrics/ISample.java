/* Stand-in for the outside load-test data model: one row of a metric set. */
package com.webperformanceinc.datamodel.metrics;

/**
 * One row of a metric set, its cells in column order.
 */
public interface ISample {

    /**
     * @param index a column index
     * @return the cell, or null when the index lies outside the row
     */
    Object getMetric(int index);
}
