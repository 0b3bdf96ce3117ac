/* Stand-in for the outside load-test data model: the analysis view of a whole load-test result. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.AnalysisSettings;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.webperformanceinc.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.webperformanceinc.net.http.HttpTransaction;
import com.webperformanceinc.report.failures.ErrorModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The analysis view of a load-test result: test summary figures, errors, testcases, servers and
 * user levels, all computed from the result when asked.
 */
public class LoadtestAnalysisFacade {

    private final LoadtestResult result;

    /** Creates the view of a result. */
    public LoadtestAnalysisFacade(LoadtestResult result) {
        this.result = result;
    }

    /** The result viewed. */
    public LoadtestResult getResult() {
        return result;
    }

    /** The test summary set. */
    public IMetricSet getMetricSet() {
        return result.getMetricSetMap().getSet(getSetDefinition().getSetId());
    }

    /** The test summary columns. */
    public MetricSetDefinition getSetDefinition() {
        return result.getDefinition().getTestSummaryDefinition();
    }

    /** Peak users: the greatest TOTAL_USERS of the test summary; 0 without samples. */
    public int getMaxUsersValue() {
        Number max = summary().max(getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS));
        return max != null ? max.intValue() : 0;
    }

    /**
     * Total hits as text with "," grouping: the sum over the summary samples of HITS_SEC times
     * the sample period in seconds.
     */
    public String getTotalHits() {
        int index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        double hits = 0;
        for (ISample sample : getMetricSet().getSampleList()) {
            hits += MetricSetMath.value(sample, index) * samplePeriodMs() / 1000.0;
        }
        return String.format(Locale.ROOT, "%,d", Math.round(hits));
    }

    /**
     * The result's errors grouped by description and transaction (a PlaybackError's metric set
     * id; a plain Error has none), in order of first appearance. Each group holds its count, its
     * earliest occurrence and that one's time in ms since the test start.
     */
    public List<ErrorModel> getErrors() {
        Map<List<Object>, List<com.webperfcenter.util.Error>> groups = new LinkedHashMap<>();
        for (com.webperfcenter.util.Error error : errorSnapshot()) {
            Integer transactionId = error instanceof PlaybackError ? ((PlaybackError) error).getMetricSetId() : null;
            groups.computeIfAbsent(Arrays.asList(error.getDescription(), transactionId), key -> new ArrayList<>())
                    .add(error);
        }
        List<ErrorModel> models = new ArrayList<>();
        for (List<com.webperfcenter.util.Error> group : groups.values()) {
            com.webperfcenter.util.Error first = group.stream()
                    .min(Comparator.comparingLong(com.webperfcenter.util.Error::getTime)).get();
            models.add(new ErrorModel(first.getDescription(), first, group.size(),
                    first.getTime() - result.getStartTime()));
        }
        return models;
    }

    /** Number of recorded errors, warnings included. */
    public int getTotalErrorCount() {
        return errorSnapshot().size();
    }

    /**
     * Page failures before exclusions: the errors (not warnings) whose recorded transaction
     * belongs to a page, each standing for one failed page.
     */
    public int getTotalPageFailuresRaw() {
        return countPageFailures(false);
    }

    /** True when the analysis settings hold error exclusion rules. */
    public boolean hasExclusionRules() {
        return !settings().getErrorExclusionRules().isEmpty();
    }

    /** Number of recorded errors that no exclusion rule excludes. */
    public int getTotalErrorCountAfterExclusions() {
        return getTotalErrorCount() - getExcludedErrorCount();
    }

    /** Page failures (as in getTotalPageFailuresRaw) left after the exclusion rules. */
    public int getPageFailureCountAfterExclusions() {
        return countPageFailures(true);
    }

    /** Number of recorded errors that an exclusion rule excludes. */
    public int getExcludedErrorCount() {
        int excluded = 0;
        for (com.webperfcenter.util.Error error : errorSnapshot()) {
            if (settings().excludes(error)) {
                excluded++;
            }
        }
        return excluded;
    }

    /** One profile entry per testcase, in the order added to the result. */
    public List<ProfileEntryAnalysisFacade> getProfileEntries() {
        return result.getProfileEntries();
    }

    /** The servers, in the order added to the result. */
    public List<ServerAnalysisFacade> getServers() {
        return result.getServers();
    }

    /**
     * The pages of all testcases, slowest first by the greatest value of that metric in the
     * page's time set (a page without the column is measured by its page/non-page counterpart,
     * e.g. AVG_PAGE_DUR for AVG_DUR, else counts 0). Equal pages keep testcase and page order.
     */
    public PeakPageAnalysisFacade getPeakPageAnalysisByUsers(MetricDefinition metric) {
        List<PeakPageAnalysisItem> items = new ArrayList<>();
        Map<PeakPageAnalysisItem, Double> values = new IdentityHashMap<>();
        for (ProfileEntryAnalysisFacade entry : getProfileEntries()) {
            for (PageStepAnalysisFacade page : entry.getPages()) {
                PeakPageAnalysisItem item = new PeakPageAnalysisItem(page, entry.getProfileEntry().getTestcase());
                MetricSetMath math = new MetricSetMath(page.getMetricSet(), page.getSetDefinition());
                Number peak = math.max(math.index(metric, counterpart(metric)));
                values.put(item, peak != null ? peak.doubleValue() : 0);
                items.add(item);
            }
        }
        items.sort(Comparator.comparingDouble((PeakPageAnalysisItem item) -> values.get(item)).reversed());
        return new PeakPageAnalysisFacade(items);
    }

    /**
     * The planned users of each plateau step that the test summary reaches (it has a sample at or
     * after the step's start), in plan order, each level once.
     */
    public List<UserLevel> getAnalysisUserLevels() {
        int timeIndex = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        Number lastTime = summary().max(timeIndex);
        List<UserLevel> levels = new ArrayList<>();
        for (IHumanReadableTestPlanStep step : result.getTestPlanSteps()) {
            UserLevel level = new UserLevel(step.getUserLevel());
            if (step.isPlateau() && lastTime != null && lastTime.longValue() >= step.getStartTimeMillis()
                    && !levels.contains(level)) {
                levels.add(level);
            }
        }
        return levels;
    }

    /**
     * Active users at a time: the TOTAL_USERS of the latest summary sample at or before it;
     * 0 before the first sample.
     *
     * @param offsetMs ms since the test start
     */
    public int getUsersAtTime(long offsetMs) {
        MetricSetDefinition def = getSetDefinition();
        int timeIndex = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        int usersIndex = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        long bestTime = Long.MIN_VALUE;
        int users = 0;
        for (ISample sample : getMetricSet().getSampleList()) {
            Object time = sample.getMetric(timeIndex);
            if (time instanceof Number && ((Number) time).longValue() <= offsetMs
                    && ((Number) time).longValue() >= bestTime) {
                bestTime = ((Number) time).longValue();
                users = (int) MetricSetMath.value(sample, usersIndex);
            }
        }
        return users;
    }

    /** Edition (licence) check: no licence can be had here, so the restrictions always apply. */
    public boolean areLiteRestrictionsEnabled() {
        return true;
    }

    /** Merges a time set by the analysis user levels into the columns of def. */
    IMetricSet mergeByUserLevel(MetricSetDefinition def, IMetricSet source) {
        return new UserLevelMergedMetricSetFactory(getAnalysisUserLevels()).createMergedMetricSet(def, source, result);
    }

    /** Users of a sample: its TOTAL_USERS, or else the summary's users at its ELAPSED_TIME. */
    int usersOf(ISample sample, MetricSetDefinition def) {
        Object users = sample.getMetric(def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS));
        if (users instanceof Number) {
            return ((Number) users).intValue();
        }
        Object time = sample.getMetric(def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
        return time instanceof Number ? getUsersAtTime(((Number) time).longValue()) : 0;
    }

    private MetricSetMath summary() {
        return new MetricSetMath(getMetricSet(), getSetDefinition());
    }

    private AnalysisSettings settings() {
        return result.getAnalysisSettings();
    }

    private List<com.webperfcenter.util.Error> errorSnapshot() {
        List<com.webperfcenter.util.Error> errors = result.getErrors();
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    /** The load profile's sample period, or else the gap between the first two summary samples. */
    private long samplePeriodMs() {
        LoadProfile profile = result.getLoadProfile();
        if (profile != null && profile.getSamplePeriod() > 0) {
            return profile.getSamplePeriod();
        }
        IMetricSet summary = getMetricSet();
        int timeIndex = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        if (summary.getNumberSamples() < 2) {
            return 0;
        }
        return Math.round(MetricSetMath.value(summary.getSample(1), timeIndex)
                - MetricSetMath.value(summary.getSample(0), timeIndex));
    }

    /** Errors (not warnings) on a page's recorded transaction, optionally leaving out excluded ones. */
    private int countPageFailures(boolean afterExclusions) {
        Set<HttpTransaction> onPages = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ProfileEntryAnalysisFacade entry : getProfileEntries()) {
            for (PageStepAnalysisFacade step : entry.getPages()) {
                if (step instanceof PageAnalysisFacade) {
                    onPages.addAll(((PageAnalysisFacade) step).getPage().getTransactions());
                }
            }
        }
        int failures = 0;
        for (com.webperfcenter.util.Error error : errorSnapshot()) {
            if (error.isWarningOnly() || !(error instanceof PlaybackError)
                    || (afterExclusions && settings().excludes(error))) {
                continue;
            }
            HttpTransaction transaction = result.findTransaction(((PlaybackError) error).getMetricSetId());
            if (transaction != null && onPages.contains(transaction)) {
                failures++;
            }
        }
        return failures;
    }

    /** The page/non-page twin of a duration column (AVG_DUR and AVG_PAGE_DUR, ...), or the metric itself. */
    private static MetricDefinition counterpart(MetricDefinition metric) {
        MetricDefinition[][] twins = {MetricSetMath.AVERAGE, MetricSetMath.MINIMUM, MetricSetMath.MAXIMUM};
        for (MetricDefinition[] pair : twins) {
            for (int i = 0; i < 2; i++) {
                if (pair[i].getName().equals(metric.getName())) {
                    return pair[1 - i];
                }
            }
        }
        return metric;
    }
}
