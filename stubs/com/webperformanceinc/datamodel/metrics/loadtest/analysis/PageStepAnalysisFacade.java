/* Stand-in for the outside load-test data model: the analysis view of one page step of a testcase. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;

/**
 * One page step of a testcase: its time set, whole-test figures computed from it, and its
 * figures by user level. Made by ProfileEntryAnalysisFacade.addPageStep (or, for web pages,
 * addPage).
 */
public class PageStepAnalysisFacade {

    private static final String[] COLORS = {
        "#3b82f6", "#22c55e", "#f59e0b", "#8b5cf6", "#ef4444",
        "#06b6d4", "#eab308", "#ec4899", "#14b8a6", "#f97316"
    };

    private final ProfileEntryAnalysisFacade entry;
    private final String name;
    private final MetricSet metricSet;
    private final MetricSetDefinition userLevelDefinition;
    private final long recordedDurationMs;

    PageStepAnalysisFacade(ProfileEntryAnalysisFacade entry, String name, MetricSet metricSet, long recordedDurationMs) {
        this.entry = entry;
        this.name = name;
        this.metricSet = metricSet;
        this.userLevelDefinition = new MetricSetDefinition(metricSet.getSetDefinition().getSetId(),
                metricSet.getSetDefinition());
        this.recordedDurationMs = recordedDurationMs;
    }

    /** Page name. */
    public String getName() {
        return name;
    }

    /** Display colour, "#rrggbb", taken in turn by the page's place in its testcase. */
    public String getColor() {
        return COLORS[entry.getPages().indexOf(this) % COLORS.length];
    }

    /** The page time set. */
    public IMetricSet getMetricSet() {
        return metricSet;
    }

    /** The page time set's columns. */
    public MetricSetDefinition getSetDefinition() {
        return metricSet.getSetDefinition();
    }

    /** Average duration over the test, ms: the completion-weighted mean of AVG_DUR (or AVG_PAGE_DUR). */
    public long getAverageDurationValue() {
        return math().averageDuration();
    }

    /** Least duration, ms: the least positive MIN_DUR (or MIN_PAGE_DUR); 0 when none. */
    public long getMinimumDurationValue() {
        MetricSetMath math = math();
        return math.leastPositive(math.index(MetricSetMath.MINIMUM));
    }

    /** Greatest duration, ms: the greatest MAX_DUR (or MAX_PAGE_DUR); 0 when none. */
    public long getPeakMaxDurationValue() {
        MetricSetMath math = math();
        Number max = math.max(math.index(MetricSetMath.MAXIMUM));
        return max != null ? max.longValue() : 0;
    }

    /** Greatest average duration of any sample, ms; 0 when none. */
    public long getPeakAvgDurationValue() {
        MetricSetMath math = math();
        Number max = math.max(math.index(MetricSetMath.AVERAGE));
        return max != null ? max.longValue() : 0;
    }

    /**
     * Users at the peak average duration: the TOTAL_USERS of that sample, or else the summary's
     * users at its ELAPSED_TIME; 0 when there is no peak.
     */
    public int getUsersValueAtPeakAvgDuration() {
        ISample peak = peakAverageSample();
        return peak != null ? analysis().usersOf(peak, getSetDefinition()) : 0;
    }

    /** ELAPSED_TIME of the sample with the peak average duration, ms since the test start; 0 when none. */
    public long getTimeValueAtPeakAvgDuration() {
        ISample peak = peakAverageSample();
        int timeIndex = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        return peak != null ? Math.round(MetricSetMath.value(peak, timeIndex)) : 0;
    }

    /** The page's duration when recorded, ms. */
    public long getBaselineDurationValue() {
        return recordedDurationMs;
    }

    /** Completed pages: the sum of COMPLETIONS or PAGES_COMPLETED (else SUCCESSES). */
    public long getCompletionsValue() {
        return math().completions();
    }

    /** Failed pages: the sum of FAILURES or PAGES_FAILED. */
    public long getFailuresValue() {
        return math().failures();
    }

    /** Failures over attempts (completions plus failures), 0..1; 0 without attempts. */
    public float getFailureRateValue() {
        return math().failureRate();
    }

    /** The page time set merged by the analysis user levels; USER_LEVEL is its last column. */
    public IMetricSet getUserLevelMetricSet() {
        return analysis().mergeByUserLevel(userLevelDefinition, metricSet);
    }

    /** Columns of the user-level set: the time set's plus USER_LEVEL. */
    public MetricSetDefinition getUserLevelMetricSetDefinition() {
        return userLevelDefinition;
    }

    /** The user-level set and its columns. */
    public UserLevelMetricSetAnalysisFacade getUserlevelAnalysis() {
        return new UserLevelMetricSetAnalysisFacade(getUserLevelMetricSet(), userLevelDefinition);
    }

    ProfileEntryAnalysisFacade getEntry() {
        return entry;
    }

    MetricSetMath math() {
        return new MetricSetMath(metricSet, getSetDefinition());
    }

    LoadtestAnalysisFacade analysis() {
        return new LoadtestAnalysisFacade(entry.getResult());
    }

    private ISample peakAverageSample() {
        MetricSetMath math = math();
        int row = math.rowOfMax(math.index(MetricSetMath.AVERAGE));
        return row >= 0 ? metricSet.getSample(row) : null;
    }
}
