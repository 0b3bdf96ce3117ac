/* Stand-in for the outside load-test data model: the analysis view of one transaction of a page. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.net.http.HttpTransaction;

/**
 * One transaction (URL) of a web page: its recorded HTTP transaction, its time set, whole-test
 * figures computed from it, and its figures by user level. Made by
 * PageAnalysisFacade.addTransaction.
 */
public class TransactionAnalysisFacade {

    private final PageAnalysisFacade page;
    private final String name;
    private final MetricSet metricSet;
    private final MetricSetDefinition userLevelDefinition;
    private final HttpTransaction transaction;
    private final long recordedDurationMs;

    TransactionAnalysisFacade(PageAnalysisFacade page, String name, MetricSet metricSet, HttpTransaction transaction,
                              long recordedDurationMs) {
        this.page = page;
        this.name = name;
        this.metricSet = metricSet;
        this.userLevelDefinition = new MetricSetDefinition(metricSet.getSetDefinition().getSetId(),
                metricSet.getSetDefinition());
        this.transaction = transaction;
        this.recordedDurationMs = recordedDurationMs;
    }

    /** Transaction name; may begin with the verb, e.g. "POST /login". */
    public String getName() {
        return name;
    }

    /** URL of the recorded request; null when it has no request line. */
    public String getUrl() {
        return DisplayText.url(transaction);
    }

    /** Name of the page that holds the transaction. */
    public String getPage() {
        return page.getName();
    }

    /** The recorded transaction. */
    public HttpTransaction getTransaction() {
        return transaction;
    }

    /** The transaction time set. */
    public IMetricSet getMetricSet() {
        return metricSet;
    }

    /** The transaction time set's columns. */
    public MetricSetDefinition getSetDefinition() {
        return metricSet.getSetDefinition();
    }

    /** The time set merged by the analysis user levels; USER_LEVEL is its last column. */
    public IMetricSet getUserLevelMetricSet() {
        return page.analysis().mergeByUserLevel(userLevelDefinition, metricSet);
    }

    /** Columns of the user-level set: the time set's plus USER_LEVEL. */
    public MetricSetDefinition getUserLevelMetricSetDefinition() {
        return userLevelDefinition;
    }

    /** Greatest cell of that column in the time set, as held; null when absent or empty. */
    public Number computeMetricMaximum(MetricDefinition def) {
        return math().max(getSetDefinition().findDefinitionIndex(def));
    }

    /** Sum over the time set's samples of the value column times the weight column. */
    public double computeMetricTotal(int valueIndex, int weightIndex) {
        return math().total(valueIndex, weightIndex);
    }

    /** Sum of a column: a Long for whole-number cells, else a Double. */
    public Number computeMetricSummation(int index) {
        return math().sum(index);
    }

    /** Successes: the sum of SUCCESSES, else of COMPLETIONS or PAGES_COMPLETED. */
    public long getSuccessesValue() {
        return math().sumOf(MetricSetMath.SUCCEEDED);
    }

    /** Failures: the sum of FAILURES or PAGES_FAILED. */
    public long getFailuresValue() {
        return math().failures();
    }

    /** True when the time set counts both completed and failed transactions. */
    public boolean hasAttemptsMetric() {
        return math().hasAttempts();
    }

    /** True when the time set has COMPLETIONS or PAGES_COMPLETED. */
    public boolean hasCompletionsMetric() {
        return math().hasCompletions();
    }

    /** Attempts: completions plus failures. */
    public long getAttemptsValue() {
        return math().attempts();
    }

    /** Completions: the sum of COMPLETIONS or PAGES_COMPLETED (else SUCCESSES). */
    public long getCompletionsValue() {
        return math().completions();
    }

    /** The recorded duration as text, e.g. "0.30 sec". */
    public String getBaselineDuration() {
        return DisplayText.duration(recordedDurationMs);
    }

    /** Recorded size as text: the recorded response body, in bytes. */
    public String getRecordedSize() {
        return DisplayText.size(DisplayText.responseBytes(transaction));
    }

    /** The goal of the transaction's page as text, e.g. {@code "< 0.5 sec"}; "-" when it has none. */
    public String getPerformanceGoal() {
        return page.getPerformanceGoal();
    }

    /** Time spent on the transaction over the test as text: average duration times completions, summed. */
    public String getTotalDuration() {
        return DisplayText.duration(math().cumulativeDuration());
    }

    /** Name of the column that counts successes (SUCCESSES, COMPLETIONS or PAGES_COMPLETED); null if none. */
    public String getSuccessesLabel() {
        return math().name(MetricSetMath.SUCCEEDED);
    }

    /** Name of the column that counts failures (FAILURES or PAGES_FAILED); null if none. */
    public String getFailuresLabel() {
        return math().name(MetricSetMath.FAILED);
    }

    private MetricSetMath math() {
        return new MetricSetMath(metricSet, getSetDefinition());
    }
}
