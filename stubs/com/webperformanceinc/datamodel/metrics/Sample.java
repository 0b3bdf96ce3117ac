/* Stand-in for the outside load-test data model: one row of a metric set. */
package com.webperformanceinc.datamodel.metrics;

/**
 * A row holding its cells in column order.
 */
public class Sample implements ISample {

    private final Object[] cells;

    /**
     * Creates a row.
     *
     * @param cells the cells in column order
     */
    public Sample(Object... cells) {
        this.cells = cells == null ? new Object[0] : cells.clone();
    }

    @Override
    public Object getMetric(int index) {
        if (index < 0 || index >= cells.length) {
            return null;
        }
        return cells[index];
    }
}
