package com.peltanor.metrics;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.testplan.TestPlanStep;
import com.webperformanceinc.datamodel.goals.PageDurationGoal;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.Testcase;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.net.http.HttpTransaction;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;

/**
 * Test fixture: fills a small load-test result through the stubs/ stand-in of the outside data
 * model, the way a caller of the library would.
 *
 * The test starts at {@link #START} and is sampled every 10 s at 0..70 s. The plan ramps to 10
 * users, holds them from 10 s to 40 s, ramps to 20 users and holds them from 50 s to 80 s, so
 * the summary samples show 5, 10, 10, 10, 15, 20, 20, 20 users: the user levels found from the
 * plan are 10 and 20. Every sample takes the duration and failure rate of a level (ramp samples
 * those of the level below them, though merging by level leaves them out) and, with its own
 * users, gives its figures: average duration = the level's duration (min half of it, max
 * twice it), hits per second = users, pages per second = users / 2, pages completed = users,
 * pages failed = round(users x failure rate).
 * Page and transaction time sets follow the same samples, their durations scaled by a factor.
 */
public final class LoadTestFixture {

    /** Test start, epoch ms. */
    public static final long START = 1_700_000_000_000L;
    /** Sample period, ms. */
    public static final int PERIOD = 10_000;
    /** Users of each summary sample at 0, 10, ..., 70 s. */
    public static final int[] USERS = {5, 10, 10, 10, 15, 20, 20, 20};
    /** The level (0 for 10 users, 1 for 20) each sample belongs to. */
    private static final int[] LEVEL = {0, 0, 0, 0, 0, 1, 1, 1};

    /**
     * timeSet passes exactly these ten cells in this order.
     */
    private static final MetricDefinition[] TIME_SET = {
        ELAPSED_TIME, TOTAL_USERS, AVG_DUR, MIN_DUR, MAX_DUR, COMPLETIONS, SUCCESSES, FAILURES,
        FAILURE_RATE, SIZE_AVG};

    /**
     * Needs two entries, indexed by LEVEL (0 and 1).
     */
    private final long[] levelDurationsMs;
    private final float[] levelFailureRates;
    /**
     * Ids are handed out in call order; standard() gives the summary 1, Shop 2, Home 3, GET /home
     * 4, Cart 5, its two transactions 6 and 7, and the server 8.
     */
    private int nextSetId = 1;

    /** The result being filled. */
    public final LoadtestResult result;

    /**
     * A result with the plan, load profile and summary described above.
     *
     * @param levelDurationsMs  average duration at 10 and at 20 users, ms
     * @param levelFailureRates failure rate (0..1) at 10 and at 20 users
     */
    public LoadTestFixture(long[] levelDurationsMs, float[] levelFailureRates) {
        // Kept without copying, so changing an array changes every set added afterwards.
        this.levelDurationsMs = levelDurationsMs;
        this.levelFailureRates = levelFailureRates;
        MetricSet summary = new MetricSet(new MetricSetDefinition(nextSetId++, ELAPSED_TIME, TOTAL_USERS,
                AVG_PAGE_DUR, MIN_PAGE_DUR, MAX_PAGE_DUR, AVG_DUR, HITS_SEC, PAGES_PER_SEC, BANDWIDTH_OUT,
                PAGES_COMPLETED, PAGES_FAILED, PAGE_FAILURE_RATE, TOTAL_PAGES_FAILED));
        long totalFailed = 0;
        for (int i = 0; i < USERS.length; i++) {
            long duration = levelDurationsMs[LEVEL[i]];
            long failed = failures(i);
            totalFailed += failed;
            // With the standard rates the failed pages are 0, 0, 0, 0, 0, 2, 2, 2 (15 users x 0.01
            // rounds to 0), running total 6. The page failure rate cell is the level's rate, e.g.
            // 0.01 at 10 users although no page failed.
            summary.addSample((long) i * PERIOD, USERS[i], duration, duration / 2, duration * 2, duration,
                    (float) USERS[i], USERS[i] / 2f, USERS[i] * 100f, (long) USERS[i], failed,
                    levelFailureRates[LEVEL[i]], totalFailed);
        }
        result = new LoadtestResult("Checkout test", summary);
        result.setStartTime(START);
        // Samples stop at 70 s, but the last period and the plan run to 80 s.
        result.setDuration(80_000);
        result.setLoadProfile(new LoadProfile("Two steps", 20, 80_000, PERIOD));
        // The plateau steps (true) hold 10 and 20 users, the levels found from the plan.
        result.addTestPlanStep(new TestPlanStep(false, 0, 10_000, 10));
        result.addTestPlanStep(new TestPlanStep(true, 10_000, 30_000, 10));
        result.addTestPlanStep(new TestPlanStep(false, 40_000, 10_000, 20));
        result.addTestPlanStep(new TestPlanStep(true, 50_000, 30_000, 20));
    }

    /**
     * The usual fixture: 200 ms and 1% failures at 10 users, 600 ms and 10% at 20 users; testcase
     * "Shop" (goal 1000 ms) with page "Home" (transaction "GET /home") and page "Cart" (twice as
     * slow; transactions "POST /cart" and "GET /cart?item=1", each as slow as the page); server
     * "app@host".
     */
    public static LoadTestFixture standard() {
        LoadTestFixture fixture = new LoadTestFixture(new long[] {200, 600}, new float[] {0.01f, 0.10f});
        ProfileEntryAnalysisFacade shop = fixture.testcase("Shop", 1000);
        fixture.transaction(fixture.page(shop, "Home", 1), "GET", "/home", 1);
        PageAnalysisFacade cart = fixture.page(shop, "Cart", 2);
        fixture.transaction(cart, "POST", "/cart", 2);
        fixture.transaction(cart, "GET", "/cart?item=1", 2);
        fixture.server("app@host");
        return fixture;
    }

    /** The analysis view of the result, as callers of the services build it. */
    public LoadtestAnalysisFacade facade() {
        return new LoadtestAnalysisFacade(result);
    }

    /**
     * Adds a testcase with its time set.
     *
     * @param goalMs its default page duration goal, or null for none
     */
    public ProfileEntryAnalysisFacade testcase(String name, Integer goalMs) {
        // Factor 1: the testcase's durations are the levels' durations.
        return result.addProfileEntry(new Testcase(name, goalMs != null ? new PageDurationGoal(goalMs) : null),
                timeSet(1));
    }

    /** Adds a web page whose durations are the levels' durations times factor. */
    public PageAnalysisFacade page(ProfileEntryAnalysisFacade testcase, String name, double factor) {
        return testcase.addPage(name, timeSet(factor), Math.round(levelDurationsMs[0] * factor));
    }

    /**
     * Adds a transaction "METHOD url" to a page, recorded as a request with that line and a 200
     * response, its durations the levels' durations times factor.
     */
    public TransactionAnalysisFacade transaction(PageAnalysisFacade page, String method, String url, double factor) {
        // Every transaction records the same 200 response, whatever its method and URL.
        HttpTransaction recorded = new HttpTransaction(
                new HttpRequest(method + " " + url + " HTTP/1.1", new String[] {"Host: shop"}, "recorded=1"),
                new HttpResponse("HTTP/1.1 200 OK", new String[] {"Content-Type: text/html"}, "<html>ok</html>"));
        return page.addTransaction(method + " " + url, timeSet(factor), recorded,
                Math.round(levelDurationsMs[0] * factor));
    }

    /** Adds a server whose "CPU %" is twice its users and "OS Memory %" 40 plus its users. */
    public ServerAnalysisFacade server(String name) {
        MetricSet set = new MetricSet(new MetricSetDefinition(nextSetId++, ELAPSED_TIME, TOTAL_USERS,
                new MetricDefinition("CPU %"), new MetricDefinition("OS Memory %")));
        for (int i = 0; i < USERS.length; i++) {
            // E.g. 20 users give CPU 40 and memory 60.
            set.addSample((long) i * PERIOD, USERS[i], USERS[i] * 2f, 40f + USERS[i]);
        }
        return result.addServer(name, set);
    }

    /**
     * Records a playback error on a transaction, offsetMs after the start, with the request
     * played back and a response of that status.
     */
    public PlaybackError error(TransactionAnalysisFacade transaction, String description, long offsetMs, int status) {
        // Tied to the transaction by its set id and stamped at an absolute time. The request line
        // reuses the transaction's name, e.g. "POST /cart HTTP/1.1".
        PlaybackError error = new PlaybackError(description, null, START + offsetMs, false,
                transaction.getSetDefinition().getSetId(), null);
        error.setRequest(new HttpRequest(transaction.getName() + " HTTP/1.1", new String[] {"Host: shop"}, "played=1"));
        // The status text is always "Failed", whatever the status.
        error.setResponse(new HttpResponse("HTTP/1.1 " + status + " Failed", new String[] {"Server: app"}, "failed"));
        result.addError(error);
        return error;
    }

    /** Records a plain error (no transaction) offsetMs after the start. */
    public com.webperfcenter.util.Error plainError(String description, long offsetMs, boolean warning) {
        // Has no transaction set id, so no page or transaction owns it.
        com.webperfcenter.util.Error error = new com.webperfcenter.util.Error(description, null, START + offsetMs, warning);
        result.addError(error);
        return error;
    }

    /** Pages failed in sample i: round(users x the level's failure rate). */
    private long failures(int i) {
        // Float product, e.g. 20 x 0.10f rounds to 2.
        return Math.round(USERS[i] * levelFailureRates[LEVEL[i]]);
    }

    /** A time set over the fixture's samples, durations scaled by factor. */
    private MetricSet timeSet(double factor) {
        MetricSet set = new MetricSet(new MetricSetDefinition(nextSetId++, TIME_SET));
        for (int i = 0; i < USERS.length; i++) {
            // The factor scales only durations; failures follow the level's rate, so every time
            // set fails as often as the summary. Cart (factor 2) at 20 users: 1200 ms, min 600,
            // max 2400.
            long duration = Math.round(levelDurationsMs[LEVEL[i]] * factor);
            long failed = failures(i);
            // Completions and successes both equal the users; the rate is failed over users plus
            // failed, e.g. 2 / 22 = 0.091 at 20 users.
            set.addSample((long) i * PERIOD, USERS[i], duration, duration / 2, duration * 2, (long) USERS[i],
                    (long) USERS[i], failed, (float) failed / (USERS[i] + failed), 1000L);
        }
        return set;
    }
}
