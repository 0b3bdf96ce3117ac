/* Stand-in for the outside load-test data model: the analysis view of one testcase of a result. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One testcase (profile entry) of a result: its time set and its pages in order.
 * Made by LoadtestResult.addProfileEntry; pages are added with addPage and addPageStep.
 */
public class ProfileEntryAnalysisFacade {

    private final LoadtestResult result;
    private final ProfileEntry profileEntry;
    private final MetricSet metricSet;
    private final List<PageStepAnalysisFacade> pages = new ArrayList<>();

    /**
     * Creates the entry of a testcase; LoadtestResult.addProfileEntry calls it and lists the
     * entry (an entry made otherwise is not part of the result).
     */
    public ProfileEntryAnalysisFacade(LoadtestResult result, Testcase testcase, MetricSet metricSet) {
        this.result = result;
        this.profileEntry = new ProfileEntry(testcase);
        this.metricSet = metricSet;
    }

    /** Testcase name. */
    public String getName() {
        return profileEntry.getTestcase().getName();
    }

    /** The pages in the order added (read only). */
    public List<PageStepAnalysisFacade> getPages() {
        return Collections.unmodifiableList(pages);
    }

    /** The testcase time set. */
    public IMetricSet getMetricSet() {
        return metricSet;
    }

    /** The testcase time set's columns. */
    public MetricSetDefinition getSetDefinition() {
        return metricSet.getSetDefinition();
    }

    /**
     * The most users of any sample of the testcase time set (its TOTAL_USERS, or else the
     * summary's users at its ELAPSED_TIME); 0 without samples.
     */
    public int getPeakUsers() {
        LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
        int peak = 0;
        for (ISample sample : metricSet.getSampleList()) {
            peak = Math.max(peak, analysis.usersOf(sample, getSetDefinition()));
        }
        return peak;
    }

    /** Testcase completions: the sum of REPEATS, else COMPLETIONS, else SUCCESSES. */
    public long getTotalRepeats() {
        return new MetricSetMath(metricSet, getSetDefinition()).sumOf(PredefinedMetricDefinition.REPEATS,
                PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.SUCCESSES);
    }

    /** The profile entry (its testcase). */
    public ProfileEntry getProfileEntry() {
        return profileEntry;
    }

    /**
     * Adds a web page; its time set is registered in the result's metric set map.
     *
     * @param name               page name
     * @param timeSet            page time set (ELAPSED_TIME, AVG_DUR, MIN_DUR, MAX_DUR,
     *                           COMPLETIONS or PAGES_COMPLETED, FAILURES, ... and optionally
     *                           PAGE_DURATION_DETAIL)
     * @param recordedDurationMs the page's duration when recorded (its baseline), ms
     * @return the page, to add transactions to
     */
    public PageAnalysisFacade addPage(String name, MetricSet timeSet, long recordedDurationMs) {
        result.getMetricSetMap().addSet(timeSet);
        PageAnalysisFacade page = new PageAnalysisFacade(this, name, timeSet, recordedDurationMs);
        pages.add(page);
        return page;
    }

    /**
     * Adds a page step that is not a web page (no URL nor transactions); its time set is
     * registered in the result's metric set map.
     *
     * @see #addPage(String, MetricSet, long)
     */
    public PageStepAnalysisFacade addPageStep(String name, MetricSet timeSet, long recordedDurationMs) {
        result.getMetricSetMap().addSet(timeSet);
        PageStepAnalysisFacade step = new PageStepAnalysisFacade(this, name, timeSet, recordedDurationMs);
        pages.add(step);
        return step;
    }

    LoadtestResult getResult() {
        return result;
    }
}
