/* Stand-in for the outside load-test data model: a set of samples. */
package com.webperformanceinc.datamodel.metrics;

import java.util.List;

/**
 * An ordered list of samples (rows).
 */
public interface IMetricSet {

    /**
     * @return the number of samples
     */
    int getNumberSamples();

    /**
     * @param index a sample index, 0 to getNumberSamples() - 1
     * @return the sample at that index
     */
    ISample getSample(int index);

    /**
     * @return the samples in order
     */
    List<ISample> getSampleList();
}
