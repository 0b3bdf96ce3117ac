/* Stand-in for the outside load-test data model: the result of a load test. */
package com.webperformanceinc.datamodel.metrics.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.Testcase;
import com.webperformanceinc.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a load test: its test summary (one sample per sample period), the testcases
 * (profile entries) with their pages and transactions, the servers, the test plan, the load
 * profile, the analysis settings, the errors, and the recorded transactions by metric set id.
 * Every metric set added through it is registered in its metric set map.
 */
public class LoadtestResult {

    private final String name;
    private final LoadtestResultDefinition definition;
    private final MetricSet testSummary;
    private final MetricSetMap metricSetMap = new MetricSetMap();
    private final List<ProfileEntryAnalysisFacade> profileEntries = new ArrayList<>();
    private final List<ServerAnalysisFacade> servers = new ArrayList<>();
    private final List<IHumanReadableTestPlanStep> testPlanSteps = new ArrayList<>();
    private final List<com.webperfcenter.util.Error> errors = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, HttpTransaction> recordedTransactions = new HashMap<>();
    private LoadProfile loadProfile;
    private final AnalysisSettings analysisSettings = new AnalysisSettings();
    private long startTime;
    private long duration;
    private long rampdownTime = Long.MAX_VALUE;
    private int maxUsersToAnalyze;

    /**
     * Creates a result around its test summary, which is registered in the metric set map.
     *
     * @param name        test name
     * @param testSummary the test summary set (ELAPSED_TIME, TOTAL_USERS, ...), filled or to be
     *                    filled with one sample per sample period
     */
    public LoadtestResult(String name, MetricSet testSummary) {
        this.name = name;
        this.testSummary = testSummary;
        this.definition = new LoadtestResultDefinition(testSummary.getSetDefinition());
        metricSetMap.addSet(testSummary);
    }

    /** Test name. */
    public String getName() {
        return name;
    }

    /** Test start, epoch ms. */
    public long getStartTime() {
        return startTime;
    }

    /** Sets the test start, epoch ms (0 until set). */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Test duration, ms. */
    public long getDuration() {
        return duration;
    }

    /** Sets the test duration, ms (0 until set). */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Rampdown start, epoch ms; Long.MAX_VALUE when the test has no rampdown. */
    public long getRampdownTime() {
        return rampdownTime;
    }

    /** Sets the rampdown start, epoch ms (no rampdown until set). */
    public void setRampdownTime(long rampdownTime) {
        this.rampdownTime = rampdownTime;
    }

    /** Peak users: the greatest TOTAL_USERS of the test summary. */
    public int getMaxUsers() {
        return new LoadtestAnalysisFacade(this).getMaxUsersValue();
    }

    /** The user-analysis ceiling: the value set, or else the peak users. */
    public int getMaxUsersToAnalyze() {
        return maxUsersToAnalyze > 0 ? maxUsersToAnalyze : getMaxUsers();
    }

    /** Sets the user-analysis ceiling; 0 or less takes the peak users. */
    public void setMaxUsersToAnalyze(int maxUsersToAnalyze) {
        this.maxUsersToAnalyze = maxUsersToAnalyze;
    }

    /** Number of test summary samples. */
    public int getNumberSamples() {
        return testSummary.getNumberSamples();
    }

    /** The set definitions (the test summary's). */
    public LoadtestResultDefinition getDefinition() {
        return definition;
    }

    /** All metric sets of this result by set id. */
    public MetricSetMap getMetricSetMap() {
        return metricSetMap;
    }

    /** The test plan steps in plan order (read only). */
    public List<IHumanReadableTestPlanStep> getTestPlanSteps() {
        return Collections.unmodifiableList(testPlanSteps);
    }

    /** Adds a test plan step after the others. */
    public void addTestPlanStep(IHumanReadableTestPlanStep step) {
        testPlanSteps.add(step);
    }

    /** The load profile, or null until set. */
    public LoadProfile getLoadProfile() {
        return loadProfile;
    }

    /** Sets the load profile. */
    public void setLoadProfile(LoadProfile loadProfile) {
        this.loadProfile = loadProfile;
    }

    /** The analysis settings (a new result has the defaults of AnalysisSettings). */
    public AnalysisSettings getAnalysisSettings() {
        return analysisSettings;
    }

    /**
     * All errors in recorded order; an error's index is its id. The list is the live,
     * synchronized one: callers copy it while holding its monitor.
     */
    public List<com.webperfcenter.util.Error> getErrors() {
        return errors;
    }

    /** Records an error after the others. */
    public void addError(com.webperfcenter.util.Error error) {
        errors.add(error);
    }

    /** The recorded transaction registered under that metric set id, or null. */
    public HttpTransaction findTransaction(int metricSetId) {
        return recordedTransactions.get(metricSetId);
    }

    /**
     * Registers a recorded transaction under a metric set id (TransactionAnalysisFacade does so
     * under its own set's id).
     *
     * @throws IllegalArgumentException when another transaction is registered under that id
     */
    public void addTransaction(int metricSetId, HttpTransaction transaction) {
        HttpTransaction known = recordedTransactions.putIfAbsent(metricSetId, transaction);
        if (known != null && known != transaction) {
            throw new IllegalArgumentException("metric set id " + metricSetId + " already has a transaction");
        }
    }

    /**
     * Adds a testcase with its time set (registered in the metric set map).
     *
     * @return its profile entry, to add pages to
     */
    public ProfileEntryAnalysisFacade addProfileEntry(Testcase testcase, MetricSet timeSet) {
        metricSetMap.addSet(timeSet);
        ProfileEntryAnalysisFacade entry = new ProfileEntryAnalysisFacade(this, testcase, timeSet);
        profileEntries.add(entry);
        return entry;
    }

    /** The profile entries in the order added (read only). */
    public List<ProfileEntryAnalysisFacade> getProfileEntries() {
        return Collections.unmodifiableList(profileEntries);
    }

    /**
     * Adds a server with its time set (ELAPSED_TIME, TOTAL_USERS and named metric columns such
     * as "CPU %"), registered in the metric set map.
     *
     * @param name "name@host"
     * @return the server
     */
    public ServerAnalysisFacade addServer(String name, MetricSet timeSet) {
        metricSetMap.addSet(timeSet);
        ServerAnalysisFacade server = new ServerAnalysisFacade(this, name, timeSet);
        servers.add(server);
        return server;
    }

    /** The servers in the order added (read only). */
    public List<ServerAnalysisFacade> getServers() {
        return Collections.unmodifiableList(servers);
    }
}
