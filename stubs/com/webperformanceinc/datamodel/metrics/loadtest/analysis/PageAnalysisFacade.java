/* Stand-in for the outside load-test data model: the analysis view of one web page of a testcase. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import com.webperfcenter.net.WebPage;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A web page of a testcase: a page step with its recorded page (the HTTP transactions it made)
 * and a transaction facade for each of them. Made by ProfileEntryAnalysisFacade.addPage;
 * transactions are added with addTransaction.
 */
public class PageAnalysisFacade extends PageStepAnalysisFacade {

    private final WebPage page = new WebPage();
    private final List<TransactionAnalysisFacade> transactions = new ArrayList<>();

    PageAnalysisFacade(ProfileEntryAnalysisFacade entry, String name, MetricSet metricSet, long recordedDurationMs) {
        super(entry, name, metricSet, recordedDurationMs);
    }

    /** URL of the page: that of its first recorded transaction; null before any. */
    public String getUrl() {
        List<HttpTransaction> recorded = page.getTransactions();
        return recorded.isEmpty() ? null : DisplayText.url(recorded.get(0));
    }

    /** The transactions in the order added (read only). */
    public List<TransactionAnalysisFacade> getTransactions() {
        return Collections.unmodifiableList(transactions);
    }

    /** The recorded page. */
    public WebPage getPage() {
        return page;
    }

    /** Recorded size as text: the response bodies of the recorded transactions, in bytes. */
    public String getRecordedSize() {
        long bytes = 0;
        for (HttpTransaction transaction : page.getTransactions()) {
            bytes += DisplayText.responseBytes(transaction);
        }
        return DisplayText.size(bytes);
    }

    /** The recorded duration as text, e.g. "1.25 sec". */
    public String getBaselineDuration() {
        return DisplayText.duration(getBaselineDurationValue());
    }

    /** The page's goal as text, e.g. {@code "< 3.0 sec"}: its testcase's default goal; "-" when there is none. */
    public String getPerformanceGoal() {
        return DisplayText.goal(getEntry().getProfileEntry().getITestcase().getDefaultDurationGoal());
    }

    /** Time spent on the page over the test as text: average duration times completions, summed. */
    public String getTotalDuration() {
        return DisplayText.duration(math().cumulativeDuration());
    }

    /** Number of URLs: the recorded transactions of the page. */
    public int getNumberUrls() {
        return page.getTransactions().size();
    }

    /** Name of the column that counts successes (SUCCESSES, COMPLETIONS or PAGES_COMPLETED); null if none. */
    public String getSuccessesLabel() {
        return math().name(MetricSetMath.SUCCEEDED);
    }

    /** Name of the column that counts failures (FAILURES or PAGES_FAILED); null if none. */
    public String getFailuresLabel() {
        return math().name(MetricSetMath.FAILED);
    }

    /** True when the time set counts both completed and failed pages. */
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

    /**
     * Adds a transaction of the page. Its time set is registered in the result's metric set
     * map, and its recorded transaction joins the recorded page and is registered in the result
     * under the time set's id (so findTransaction(that id) finds it).
     *
     * @param name               transaction name, e.g. "GET /cart" or "POST /login"
     * @param timeSet            transaction time set (ELAPSED_TIME, AVG_DUR, MIN_DUR, MAX_DUR,
     *                           COMPLETIONS, FAILURES, SIZE_AVG, AVG_TTFB, ...)
     * @param recorded           the recorded HTTP transaction (not null)
     * @param recordedDurationMs the transaction's duration when recorded (its baseline), ms
     * @return the transaction
     */
    public TransactionAnalysisFacade addTransaction(String name, MetricSet timeSet, HttpTransaction recorded,
                                                    long recordedDurationMs) {
        getEntry().getResult().getMetricSetMap().addSet(timeSet);
        getEntry().getResult().addTransaction(timeSet.getSetDefinition().getSetId(), recorded);
        page.addTransaction(recorded);
        TransactionAnalysisFacade transaction = new TransactionAnalysisFacade(this, name, timeSet, recorded,
                recordedDurationMs);
        transactions.add(transaction);
        return transaction;
    }
}
