/* Stand-in for the outside load-test data model: merges a time set into one sample per user level. */
package com.webperformanceinc.datamodel.metrics.merging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

/**
 * Merges the samples of a time set into one sample per user level.
 */
public class UserLevelMergedMetricSetFactory {

    /** Columns whose cells are summed. */
    private static final Set<String> SUMMED = names(
            PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.FAILURES,
            PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.REPEATS,
            PredefinedMetricDefinition.PAGES_COMPLETED, PredefinedMetricDefinition.PAGES_FAILED,
            PredefinedMetricDefinition.TOTAL_PAGES_FAILED);

    /** Columns whose least cell is kept. */
    private static final Set<String> LEAST = names(
            PredefinedMetricDefinition.MIN_DUR, PredefinedMetricDefinition.MIN_PAGE_DUR,
            PredefinedMetricDefinition.MIN_TTFB);

    /** Columns whose greatest cell is kept. */
    private static final Set<String> GREATEST = names(
            PredefinedMetricDefinition.MAX_DUR, PredefinedMetricDefinition.MAX_PAGE_DUR,
            PredefinedMetricDefinition.MAX_TTFB);

    private final List<UserLevel> levels;

    /**
     * Creates a factory for the given levels.
     *
     * @param levels the user levels, in the order the merged samples take
     */
    public UserLevelMergedMetricSetFactory(List<UserLevel> levels) {
        this.levels = levels == null ? new ArrayList<>() : new ArrayList<>(levels);
    }

    /**
     * Merges a time set by user level. The result has one sample per level that has data, in the
     * levels' order, with the columns of {@code def}. A source sample belongs to a level when its
     * user count lies within the level's [minimum, maximum]; the user count is the sample's
     * TOTAL_USERS cell, or else the users that the test summary shows at its ELAPSED_TIME. Count
     * columns are summed, MIN_ columns take the least and MAX_ columns the greatest cell, other
     * numeric columns are averaged; non-numeric cells are left null and the USER_LEVEL cell holds
     * the level.
     *
     * @param def the columns of the merged set, usually the source's plus USER_LEVEL
     * @param source the time set to merge
     * @param result the result whose test summary gives users by time
     * @return the merged set
     */
    public IMetricSet createMergedMetricSet(MetricSetDefinition def, IMetricSet source, LoadtestResult result) {
        MetricSet merged = new MetricSet(def);
        if (source == null) {
            return merged;
        }
        // Without its own definition the source is taken to have def's columns, in def's order.
        MetricSetDefinition sourceDef = source instanceof MetricSet ? ((MetricSet) source).getSetDefinition() : def;

        int columnCount = def.getNumberDefinitions();
        int[] sourceIndexes = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            sourceIndexes[i] = sourceDef.findDefinitionIndex(def.getDefinition(i));
        }
        int usersIndex = sourceDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        int timeIndex = sourceDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

        List<ISample> samples = source.getSampleList();
        LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
        Integer[] users = new Integer[samples.size()];
        for (int s = 0; s < samples.size(); s++) {
            users[s] = usersOf(samples.get(s), usersIndex, timeIndex, analysis);
        }

        for (UserLevel level : levels) {
            List<ISample> members = new ArrayList<>();
            for (int s = 0; s < samples.size(); s++) {
                if (users[s] != null && users[s] >= level.getMinimum() && users[s] <= level.getMaximum()) {
                    members.add(samples.get(s));
                }
            }
            if (members.isEmpty()) {
                continue;
            }
            Object[] cells = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                MetricDefinition column = def.getDefinition(i);
                if (PredefinedMetricDefinition.USER_LEVEL.getName().equals(column.getName())) {
                    cells[i] = level;
                } else {
                    cells[i] = mergeColumn(column.getName(), members, sourceIndexes[i]);
                }
            }
            merged.addSample(cells);
        }
        return merged;
    }

    /**
     * The user count of a sample: its TOTAL_USERS cell, or else the test summary's users at its
     * ELAPSED_TIME; null when neither is known.
     */
    private static Integer usersOf(ISample sample, int usersIndex, int timeIndex, LoadtestAnalysisFacade analysis) {
        Object cell = sample.getMetric(usersIndex);
        if (cell instanceof Number) {
            return ((Number) cell).intValue();
        }
        Object time = sample.getMetric(timeIndex);
        return time instanceof Number ? analysis.getUsersAtTime(((Number) time).longValue()) : null;
    }

    /**
     * Merges one column over the samples of a level; null when the column holds no numbers or
     * holds a non-numeric cell.
     */
    private static Object mergeColumn(String name, List<ISample> members, int sourceIndex) {
        List<Number> values = new ArrayList<>();
        for (ISample sample : members) {
            Object cell = sample.getMetric(sourceIndex);
            if (cell instanceof Number) {
                values.add((Number) cell);
            } else if (cell != null) {
                return null;
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        if (LEAST.contains(name) || GREATEST.contains(name)) {
            Number chosen = values.get(0);
            for (Number value : values) {
                double d = value.doubleValue();
                if (LEAST.contains(name) ? d < chosen.doubleValue() : d > chosen.doubleValue()) {
                    chosen = value;
                }
            }
            return chosen;
        }
        Number first = values.get(0);
        if (SUMMED.contains(name) && (first instanceof Long || first instanceof Integer)) {
            long sum = 0;
            for (Number value : values) {
                sum += value.longValue();
            }
            return first instanceof Long ? (Number) sum : (Number) (int) sum;
        }
        double total = 0;
        for (Number value : values) {
            total += value.doubleValue();
        }
        double merged = SUMMED.contains(name) ? total : total / values.size();
        return asTypeOf(first, merged);
    }

    /** The value in the boxed type of the example cell (Long, Integer, Float, else Double). */
    private static Number asTypeOf(Number example, double value) {
        if (example instanceof Long) {
            return Math.round(value);
        }
        if (example instanceof Integer) {
            return (int) Math.round(value);
        }
        if (example instanceof Float) {
            return (float) value;
        }
        return value;
    }

    private static Set<String> names(MetricDefinition... definitions) {
        Set<String> names = new HashSet<>();
        for (MetricDefinition definition : definitions) {
            names.add(definition.getName());
        }
        return names;
    }
}
