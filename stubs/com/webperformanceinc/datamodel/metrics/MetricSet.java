/* Stand-in for the outside load-test data model: a metric set with its definition. */
package com.webperformanceinc.datamodel.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A metric set: a definition (columns) and the samples added to it.
 */
public class MetricSet implements IMetricSet {

    private final MetricSetDefinition setDefinition;
    private final List<ISample> samples = new ArrayList<>();

    /**
     * Creates an empty set.
     *
     * @param def its columns
     */
    public MetricSet(MetricSetDefinition def) {
        this.setDefinition = def;
    }

    /**
     * @return the columns of this set
     */
    public MetricSetDefinition getSetDefinition() {
        return setDefinition;
    }

    /**
     * Adds a sample at the end.
     *
     * @param cells the cells in column order
     */
    public void addSample(Object... cells) {
        samples.add(new Sample(cells));
    }

    @Override
    public int getNumberSamples() {
        return samples.size();
    }

    @Override
    public ISample getSample(int index) {
        return samples.get(index);
    }

    @Override
    public List<ISample> getSampleList() {
        return Collections.unmodifiableList(samples);
    }
}
