/* Stand-in for the outside load-test data model: figures over the columns of a metric set. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;

/**
 * Column figures over one metric set (sums, extremes, weighted means) and the whole-set figures
 * of a time set that the facades share. A figure names its column by a list of candidates and
 * takes the first one the set has; cells that are not numbers are skipped.
 */
final class MetricSetMath {

    /** Completed (successful) items. */
    static final MetricDefinition[] COMPLETED = {
        PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.PAGES_COMPLETED};
    /** Completed items, or else successes. */
    static final MetricDefinition[] COMPLETED_OR_SUCCEEDED = {
        PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.PAGES_COMPLETED,
        PredefinedMetricDefinition.SUCCESSES};
    /** Successes, or else completed items. */
    static final MetricDefinition[] SUCCEEDED = {
        PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.COMPLETIONS,
        PredefinedMetricDefinition.PAGES_COMPLETED};
    /** Failed items. */
    static final MetricDefinition[] FAILED = {
        PredefinedMetricDefinition.FAILURES, PredefinedMetricDefinition.PAGES_FAILED};
    /** Average durations. */
    static final MetricDefinition[] AVERAGE = {
        PredefinedMetricDefinition.AVG_DUR, PredefinedMetricDefinition.AVG_PAGE_DUR};
    /** Minimum durations. */
    static final MetricDefinition[] MINIMUM = {
        PredefinedMetricDefinition.MIN_DUR, PredefinedMetricDefinition.MIN_PAGE_DUR};
    /** Maximum durations. */
    static final MetricDefinition[] MAXIMUM = {
        PredefinedMetricDefinition.MAX_DUR, PredefinedMetricDefinition.MAX_PAGE_DUR};

    private final IMetricSet set;
    private final MetricSetDefinition def;

    MetricSetMath(IMetricSet set, MetricSetDefinition def) {
        this.set = set;
        this.def = def;
    }

    /** Index of the first candidate column the set has, or -1. */
    int index(MetricDefinition... candidates) {
        for (MetricDefinition candidate : candidates) {
            int index = def.findDefinitionIndex(candidate);
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    /** Name of the first candidate column the set has, or null. */
    String name(MetricDefinition... candidates) {
        int index = index(candidates);
        return index >= 0 ? def.getDefinition(index).getName() : null;
    }

    /** Sum of a column: a Long when every cell is Long or Integer, else a Double; 0L when none. */
    Number sum(int index) {
        long longSum = 0;
        double doubleSum = 0;
        boolean integral = true;
        for (ISample sample : set.getSampleList()) {
            Object cell = sample.getMetric(index);
            if (cell instanceof Long || cell instanceof Integer) {
                longSum += ((Number) cell).longValue();
            } else if (cell instanceof Number) {
                integral = false;
            }
            if (cell instanceof Number) {
                doubleSum += ((Number) cell).doubleValue();
            }
        }
        if (integral) {
            return longSum;
        }
        return doubleSum;
    }

    /** Greatest cell of a column, as held; null when the column has no numbers. */
    Number max(int index) {
        int row = rowOfMax(index);
        return row >= 0 ? (Number) set.getSample(row).getMetric(index) : null;
    }

    /** Row of the greatest cell of a column (the first on ties), or -1. */
    int rowOfMax(int index) {
        int best = -1;
        double bestValue = 0;
        for (int row = 0; row < set.getNumberSamples(); row++) {
            Object cell = set.getSample(row).getMetric(index);
            if (cell instanceof Number && (best < 0 || ((Number) cell).doubleValue() > bestValue)) {
                best = row;
                bestValue = ((Number) cell).doubleValue();
            }
        }
        return best;
    }

    /** Least positive cell of a column, rounded; 0 when none (empty samples hold 0). */
    long leastPositive(int index) {
        double least = Double.MAX_VALUE;
        for (ISample sample : set.getSampleList()) {
            double value = value(sample, index);
            if (value > 0 && value < least) {
                least = value;
            }
        }
        return least == Double.MAX_VALUE ? 0 : Math.round(least);
    }

    /** Sum over the samples of value times weight. */
    double total(int valueIndex, int weightIndex) {
        double total = 0;
        for (ISample sample : set.getSampleList()) {
            total += value(sample, valueIndex) * value(sample, weightIndex);
        }
        return total;
    }

    /**
     * Mean of a column weighted by another, rounded; a plain mean of the numeric cells when
     * there is no weight column; 0 when nothing weighs.
     */
    long weightedMean(int valueIndex, int weightIndex) {
        double sum = 0;
        double weights = 0;
        for (ISample sample : set.getSampleList()) {
            if (!(sample.getMetric(valueIndex) instanceof Number)) {
                continue;
            }
            double weight = weightIndex >= 0 ? value(sample, weightIndex) : 1;
            sum += value(sample, valueIndex) * weight;
            weights += weight;
        }
        return weights > 0 ? Math.round(sum / weights) : 0;
    }

    /** Numeric value of a cell; 0 when it is not a number or the column is absent. */
    static double value(ISample sample, int index) {
        Object cell = sample.getMetric(index);
        return cell instanceof Number ? ((Number) cell).doubleValue() : 0;
    }

    // Whole-set figures of a time set.

    /** Sum of the first candidate column; 0 when the set has none. */
    long sumOf(MetricDefinition... candidates) {
        int index = index(candidates);
        return index >= 0 ? sum(index).longValue() : 0;
    }

    /** Completed items (COMPLETIONS, PAGES_COMPLETED, else SUCCESSES). */
    long completions() {
        return sumOf(COMPLETED_OR_SUCCEEDED);
    }

    /** Failed items (FAILURES or PAGES_FAILED). */
    long failures() {
        return sumOf(FAILED);
    }

    /** Attempts: completions plus failures. */
    long attempts() {
        return completions() + failures();
    }

    /** True when the set counts completions (COMPLETIONS or PAGES_COMPLETED). */
    boolean hasCompletions() {
        return index(COMPLETED) >= 0;
    }

    /** True when attempts can be told: the set counts both completed and failed items. */
    boolean hasAttempts() {
        return index(COMPLETED_OR_SUCCEEDED) >= 0 && index(FAILED) >= 0;
    }

    /** Failures over attempts, 0..1; 0 without attempts. */
    float failureRate() {
        long attempts = attempts();
        return attempts > 0 ? (float) failures() / attempts : 0f;
    }

    /** Completion-weighted mean of the average durations, ms. */
    long averageDuration() {
        int index = index(AVERAGE);
        return index >= 0 ? weightedMean(index, index(COMPLETED_OR_SUCCEEDED)) : 0;
    }

    /** Time spent over the whole test: the sum of average duration times completions, ms. */
    long cumulativeDuration() {
        int index = index(AVERAGE);
        int weight = index(COMPLETED_OR_SUCCEEDED);
        return index >= 0 && weight >= 0 ? Math.round(total(index, weight)) : 0;
    }
}
