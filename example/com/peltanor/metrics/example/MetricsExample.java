/*
 * An example that does the caller's part: it builds one small load-test result through the
 * stubs/ stand-in for the outside data model, runs every job of MetricsTransformer and analysis/
 * once on it, and prints each result as JSON under the job's name.
 */
package com.peltanor.metrics.example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.peltanor.metrics.MetricsTransformer;
import com.peltanor.metrics.analysis.CumulativeImpactService;
import com.peltanor.metrics.analysis.DegradationPointService;
import com.peltanor.metrics.analysis.ErrorComparisonService;
import com.peltanor.metrics.analysis.ErrorFilterService;
import com.peltanor.metrics.analysis.ErrorTimelineService;
import com.peltanor.metrics.analysis.PageDegradationService;
import com.peltanor.metrics.analysis.PageMetricsService;
import com.peltanor.metrics.analysis.PerformanceCorrelationService;
import com.peltanor.metrics.analysis.ScalingAnalysisService;
import com.peltanor.metrics.analysis.TestPhaseService;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.ParameterSubstitution;
import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.testplan.TestPlanStep;
import com.webperformanceinc.datamodel.goals.PageDurationGoal;
import com.webperformanceinc.datamodel.metrics.DurationDetailMetric;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.Testcase;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.net.http.HttpTransaction;
import com.webperformanceinc.realbrowsers.model.exceptions.BrowserStepError;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;

/**
 * Builds a three-plateau load test (10, 20 and 30 users, ramps between, one sample every
 * 5 seconds) with two testcases, one monitored server and errors of each kind, then runs every
 * job once and prints its result as pretty-printed JSON after a line "== jobName".
 */
public final class MetricsExample {

    /**
     * Epoch ms of the test start. Sample times in the sets are elapsed ms counted from 0, while
     * every error time in addErrors is START plus an offset, so the two scales differ by exactly
     * this value.
     */
    private static final long START = 1_700_000_000_000L;
    /**
     * User level of each plateau, in order. usersAt ramps from the previous entry to each one. The
     * last entry, 30, is also the load profile's peak and the divisor in timeSet's failure count.
     */
    private static final int[] LEVELS = {10, 20, 30};
    private static final long RAMP_MS = 10_000;
    private static final long PLATEAU_MS = 30_000;
    private static final int PERIOD_MS = 5_000;
    /**
     * 3 x (10 000 + 30 000) = 120 000 ms. Each sampling loop runs t = 0, 5 000, ..., 115 000, so
     * every set gets the same 24 sample times.
     */
    private static final long DURATION_MS = LEVELS.length * (RAMP_MS + PLATEAU_MS);

    /** Columns of every testcase, page and transaction time set. */
    private static final MetricDefinition[] TIME_COLUMNS = {ELAPSED_TIME, TOTAL_USERS, AVG_DUR, MIN_DUR,
        MAX_DUR, COMPLETIONS, SUCCESSES, FAILURES, FAILURE_RATE, SIZE_AVG, MIN_TTFB, AVG_TTFB, MAX_TTFB};

    /**
     * TESTCASES[c] owns the pages PAGES[c], so the two arrays must stay the same length. The names
     * Pay, Search and Product are also matched as text in addTestcases and addErrors: renaming one
     * changes which page fails most, or makes firstTransactionSetId throw.
     */
    private static final String[] TESTCASES = {"Browse", "Checkout"};
    private static final String[][] PAGES = {{"Home", "Search", "Product"}, {"Cart", "Pay"}};

    /**
     * Shared by every print call; INDENT_OUTPUT gives the multi-line JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private MetricsExample() {
    }

    /** Builds the result, runs every job and prints the results. */
    public static void main(String[] args) throws JsonProcessingException {
        // Sets the root java.util.logging logger to WARNING. INFO and finer records from loggers
        // without a level of their own are then dropped instead of being written among the printed
        // JSON.
        Logger.getLogger("").setLevel(Level.WARNING);
        LoadtestResult result = buildResult();
        // Position of the first HTTP 500 error in the result's error list. transformToErrorDetail
        // and ErrorComparisonService.analyze below take this position. It is -1 when no
        // description starts with the text.
        int detailedError = indexOfFirst(result, "HTTP 500");
        MetricsTransformer transformer = new MetricsTransformer();
        // The analysis services read through this facade, while MetricsTransformer and several
        // service calls take the result itself.
        LoadtestAnalysisFacade facade = new LoadtestAnalysisFacade(result);
        String testId = result.getName();

        // The jobs run once each, in this order. If a result cannot be serialized, print throws
        // JsonProcessingException out of main, and no job after it runs.
        print("transformToSummary", transformer.transformToSummary(result, testId));
        print("transformToTimeSeries", transformer.transformToTimeSeries(result, "responseTime", "summary"));
        print("transformToUserLevels", transformer.transformToUserLevels(result, "avgResponseTime", "summary"));
        print("transformToServerMetrics", transformer.transformToServerMetrics(result, testId));
        print("transformToServerMetricsUserLevel", transformer.transformToServerMetricsUserLevel(result, testId));
        print("transformSlowestPagesData", transformer.transformSlowestPagesData(result));
        print("transformSlowestTransactionsData", transformer.transformSlowestTransactionsData(result, "cumulative"));
        print("transformToErrorSummary", transformer.transformToErrorSummary(result, testId));
        print("transformTestCases", transformer.transformTestCases(result));
        print("transformExplorerTree", transformer.transformExplorerTree(result));
        // Checkout and Pay name a testcase and a page built in addTestcases; Pay is the only page
        // whose set also carries PAGE_DURATION_DETAIL.
        print("transformPageTransactions", transformer.transformPageTransactions(result, "Checkout", "Pay"));
        print("transformTestCaseDetails", transformer.transformTestCaseDetails(result, "Checkout"));
        print("transformTransactionDetails", transformer.transformTransactionDetails(result, "Checkout", "Pay", 0));
        print("transformToEstimatedCapacity", transformer.transformToEstimatedCapacity(result, 1000.0, 5.0, "average"));
        print("transformToErrorInstances", transformer.transformToErrorInstances(result, null, 0, 5));
        print("transformToErrorDetail", transformer.transformToErrorDetail(result, detailedError));

        print("CumulativeImpactService.analyze", new CumulativeImpactService().analyze(facade, 5));
        print("DegradationPointService.analyze", new DegradationPointService().analyze(facade, result));
        ErrorComparisonService comparison = new ErrorComparisonService();
        print("ErrorComparisonService.analyze", comparison.analyze(result, detailedError));
        print("ErrorComparisonService.analyzeRange", comparison.analyzeRange(result, 0, 3));
        ErrorFilterService filter = new ErrorFilterService();
        // 500 matches the status in the response line of every HTTP 500 error added in addErrors.
        print("ErrorFilterService.analyze", filter.analyze(facade, result, 500, 5));
        print("ErrorFilterService.getStatusCodeSummary", filter.getStatusCodeSummary(result));
        print("ErrorTimelineService.analyze", new ErrorTimelineService().analyze(facade, result, 30_000, 0));
        print("PageDegradationService.analyze", new PageDegradationService().analyze(facade, null, 5,
                "degradationFactor"));
        print("PageMetricsService.analyze", new PageMetricsService().analyze(facade, result.getDuration(),
                "avgDuration", null, 5));
        PerformanceCorrelationService correlation = new PerformanceCorrelationService();
        // 55 000 ms lies in the 20-user plateau, which runs from 50 000 to 80 000 ms.
        print("PerformanceCorrelationService.analyze", correlation.analyze(facade, 55_000,
                PerformanceCorrelationService.DEFAULT_WINDOW_MS));
        // 40 000 is RAMP_MS + PLATEAU_MS, the span one level takes in the plan.
        print("PerformanceCorrelationService.analyzeFullTest", correlation.analyzeFullTest(facade,
                result.getDuration(), 40_000));
        print("ScalingAnalysisService.analyze", new ScalingAnalysisService().analyze(facade, result, null));
        TestPhaseService phase = new TestPhaseService();
        // Poses as a test still running at 55 s: usersAt(55 000) = 20 users, and 100 x 55 000 /
        // 120 000 gives about 45.8.
        print("TestPhaseService.analyzeRunning", phase.analyzeRunning(result, usersAt(55_000),
                100.0 * 55_000 / DURATION_MS, 55_000));
        print("TestPhaseService.analyzeCompleted", phase.analyzeCompleted(result));
        // usersAt(100 000) = 30 equals the peak LEVELS[2], and 100 000 of 120 000 ms gives about
        // 83.3.
        print("TestPhaseService.determinePhase", phase.determinePhase(usersAt(100_000), LEVELS[2],
                100.0 * 100_000 / DURATION_MS));
    }

    /** Builds the whole result: plan, profile, summary, testcases, server and errors. */
    private static LoadtestResult buildResult() {
        // The summary has 17 columns, and the addSample call below passes its 17 values in exactly
        // this order. Adding or moving a column means changing both.
        MetricSet summary = new MetricSet(new MetricSetDefinition(1, ELAPSED_TIME, TOTAL_USERS, AVG_PAGE_DUR,
                MIN_PAGE_DUR, MAX_PAGE_DUR, AVG_DUR, HITS_SEC, PAGES_PER_SEC, BANDWIDTH_IN, BANDWIDTH_OUT,
                PAGES_COMPLETED, PAGES_FAILED, TOTAL_PAGES_FAILED, PAGE_FAILURE_RATE, FAILURE_RATE, SUCCESSES,
                FAILURES));
        // Running sum of failed pages, written as the TOTAL_PAGES_FAILED column.
        long failedSoFar = 0;
        for (long t = 0; t < DURATION_MS; t += PERIOD_MS) {
            int users = usersAt(t);
            // At 20 users: avgPage = round(400 x 2) = 800 ms, pagesPerSec = 16, completed =
            // round(16 x 5 000 / 1 000) = 80, failureRate = 400 / 10 000 = 0.04 and failed =
            // round(80 x 0.04) = 3. At t = 0 there are 0 users, so the first sample has no pages
            // and no failures.
            long avgPage = Math.round(400 * load(users));
            float pagesPerSec = users * 0.8f;
            long completed = Math.round(pagesPerSec * PERIOD_MS / 1000.0);
            float failureRate = users * users / 10_000f;
            long failed = Math.round(completed * failureRate);
            failedSoFar += failed;
            // FAILURE_RATE gets half the page failure rate. SUCCESSES repeats completed rather
            // than completed minus failed, and FAILURES repeats failed.
            summary.addSample(t, users, avgPage, avgPage / 2, avgPage * 3, avgPage / 3, users * 4.5f,
                    pagesPerSec, users * 52_000f, users * 6_000f, completed, failed, failedSoFar,
                    failureRate, failureRate / 2, completed, failed);
        }
        LoadtestResult result = new LoadtestResult("example-ramp-10-20-30", summary);
        result.setStartTime(START);
        result.setDuration(DURATION_MS);
        // The profile's peak is the last level, and its period is the same 5 s the sampling loops
        // use.
        result.setLoadProfile(new LoadProfile("Ramp 10-20-30", LEVELS[2], DURATION_MS, PERIOD_MS));
        // The text is the start of the description of both Connection reset by peer errors added
        // in addErrors.
        result.getAnalysisSettings().addErrorExclusionRule("Connection reset");
        // Two plan steps per level: false for the 10 s ramp and true for the 30 s plateau. The
        // steps cover 0-10 s, 10-40 s, 40-50 s, 50-80 s, 80-90 s and 90-120 s, the same spans
        // usersAt computes.
        for (int i = 0; i < LEVELS.length; i++) {
            long rampStart = i * (RAMP_MS + PLATEAU_MS);
            result.addTestPlanStep(new TestPlanStep(false, rampStart, RAMP_MS, LEVELS[i]));
            result.addTestPlanStep(new TestPlanStep(true, rampStart + RAMP_MS, PLATEAU_MS, LEVELS[i]));
        }
        // addErrors must come after addTestcases, because firstTransactionSetId looks up pages
        // that addTestcases adds and throws if it finds none.
        addTestcases(result);
        addServer(result);
        addErrors(result);
        return result;
    }

    /**
     * Adds the testcases, each page with two recorded transactions; the Pay page fails most and
     * keeps each page duration (PAGE_DURATION_DETAIL).
     */
    private static void addTestcases(LoadtestResult result) {
        // Counts pages across both testcases without resetting, so the pages are numbered 1 to 5:
        // Home, Search, Product, Cart, Pay.
        int pageNumber = 0;
        for (int c = 0; c < TESTCASES.length; c++) {
            // The goal is 2 000 ms for Browse and 3 000 ms for Checkout; the testcase set ids are
            // 100 and 200.
            Testcase testcase = new Testcase(TESTCASES[c], new PageDurationGoal(2000 + 1000 * c));
            ProfileEntryAnalysisFacade entry = result.addProfileEntry(testcase,
                    timeSet(100 * (c + 1), 900 + 600 * c, 0.03 + 0.03 * c));
            for (String name : PAGES[c]) {
                pageNumber++;
                // Set ids are Home 110, Search 120, Product 130, Cart 240 and Pay 250, and each
                // page's two transactions take id + 1 and id + 2. The tens digit never reaches the
                // next testcase's hundred, so all ids stay distinct.
                int setId = 100 * (c + 1) + 10 * pageNumber;
                // Base is 350, 450, 550, 650 and 750 ms for pages 1 to 5.
                double base = 250 + 100 * pageNumber;
                // Pay gets a failure share of 0.1 at 30 users; every other page gets 0.03.
                double failShare = name.equals("Pay") ? 0.1 : 0.03;
                MetricSet pageSet = name.equals("Pay")
                        ? timeSet(setId, base, failShare, HITS_SEC, PAGE_FAILURE_RATE, PAGE_DURATION_DETAIL)
                        : timeSet(setId, base, failShare, HITS_SEC, PAGE_FAILURE_RATE);
                PageAnalysisFacade page = entry.addPage(name, pageSet, Math.round(base * 0.9));
                String verb = name.equals("Pay") ? "POST" : "GET";
                // Pay's first transaction is POST /pay, the same request line the HTTP 500 errors
                // carry. Every other page's first transaction is a GET.
                page.addTransaction(verb + " /" + name.toLowerCase(), timeSet(setId + 1, base * 0.7, failShare),
                        recorded(verb, "/" + name.toLowerCase(), "<html><h1>" + name + "</h1></html>"),
                        Math.round(base * 0.6));
                // Every page has a transaction under the same name, GET /static/app.js. Only the
                // recorded URL differs, by its page query parameter, and its failure share of 0
                // gives it no failures.
                page.addTransaction("GET /static/app.js", timeSet(setId + 2, base * 0.3, 0.0),
                        recorded("GET", "/static/app.js?page=" + pageNumber, "console.log('" + name + "');"),
                        Math.round(base * 0.25));
            }
        }
    }

    /** Adds the server "app@host" with CPU and memory columns growing with the users. */
    private static void addServer(LoadtestResult result) {
        // Set id 900 lies outside the 100-252 range addTestcases uses. At 30 users, CPU % is 8 +
        // 78 = 86 and memory is 35 + 27 = 62.
        MetricSet server = new MetricSet(new MetricSetDefinition(900, ELAPSED_TIME, TOTAL_USERS,
                new MetricDefinition("CPU %"), new MetricDefinition("OS Memory %")));
        for (long t = 0; t < DURATION_MS; t += PERIOD_MS) {
            int users = usersAt(t);
            server.addSample(t, users, 8 + users * 2.6f, 35 + users * 0.9f);
        }
        result.addServer("app@host", server);
    }

    /**
     * Adds errors at absolute times: plain connection errors, HTTP 500s on the Pay transaction that
     * grow with the load, a warning and one real-browser error with a screenshot and HTML.
     */
    private static void addErrors(LoadtestResult result) {
        // Both connection errors are added before any HTTP 500, although the one at 100 s is later
        // in time than most of them, so the order of addition is not time order.
        result.addError(new com.webperfcenter.util.Error("Connection reset by peer", "Socket closed by server",
                START + 25_000, false));
        result.addError(new com.webperfcenter.util.Error("Connection reset by peer", null, START + 100_000, false));
        // 251, the set id of POST /pay.
        int paySetId = firstTransactionSetId(result, "Pay");
        int sequence = 0;
        // Every 10 s from 0 to 110 s, the inner loop adds usersAt(t) / 10 - 1 errors. It adds none
        // up to 40 s, since there are at most 10 users and 0 users gives -1. It adds one at 50,
        // 60, 70 and 80 s (20 users) and two at 90, 100 and 110 s (30 users). That makes ten in
        // all, with the two of a burst 700 ms apart.
        for (long t = 0; t < DURATION_MS; t += 2 * PERIOD_MS) {
            for (int k = 0; k < usersAt(t) / 10 - 1; k++) {
                PlaybackError error = new PlaybackError("HTTP 500 Internal Server Error",
                        "Payment service answered 500", START + t + 700 * k, false, paySetId, null);
                error.setRequest(new HttpRequest("POST /pay HTTP/1.1",
                        new String[] {"Host: shop.example", "Cookie: session=S" + sequence},
                        "card=4111&amount=" + (20 + sequence)));
                error.setResponse(new HttpResponse("HTTP/1.1 500 Internal Server Error",
                        new String[] {"Content-Type: text/html"}, "<html>Payment backend timed out</html>"));
                ParameterSubstitutionList substitutions = new ParameterSubstitutionList();
                // The post-increment runs after the request above has read sequence. The cookie,
                // the amount of 20 + sequence and the substituted session value therefore share
                // one number, 0 to 9 over the ten errors.
                substitutions.add(new ParameterSubstitution("session", "S-recorded", "S" + sequence++));
                error.setSubstitutions(substitutions);
                result.addError(error);
            }
        }
        // The set id is 121, the id of Search's first transaction. This call passes true in the
        // fourth place, where every other PlaybackError here passes false.
        result.addError(new PlaybackError("Slow response warning", "Search took over 2 s", START + 60_000,
                true, firstTransactionSetId(result, "Search"), null));
        // Handed to BrowserStepError as the screenshot bytes.
        byte[] screenshot = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        // The set id is 131, the id of Product's first transaction. At 115 s this is both the last
        // error in time and the last one added.
        result.addError(new BrowserStepError("Element not found: #add-to-cart", "The button never appeared",
                START + 115_000, false, firstTransactionSetId(result, "Product"), null, screenshot,
                "<html><body><div id=\"cart\">empty</div></body></html>"));
    }

    /**
     * A time set whose durations and failures grow with the load.
     *
     * @param setId     the set id
     * @param baseMs    the duration at no load, ms
     * @param failShare the share of completions that fail at 30 users
     * @param extras    further columns, among HITS_SEC, PAGE_FAILURE_RATE and PAGE_DURATION_DETAIL
     */
    private static MetricSet timeSet(int setId, double baseMs, double failShare, MetricDefinition... extras) {
        // Copied into an ArrayList because List.of returns an unmodifiable list that addAll cannot
        // change. The extras follow the 13 fixed columns in the order given.
        List<MetricDefinition> columns = new ArrayList<>(List.of(TIME_COLUMNS));
        columns.addAll(List.of(extras));
        MetricSet set = new MetricSet(new MetricSetDefinition(setId, columns));
        for (long t = 0; t < DURATION_MS; t += PERIOD_MS) {
            int users = usersAt(t);
            // For Pay (base 750) at 20 users: avg = 1 500, failures = round(20 x 0.1 x 20 / 30) =
            // round(1.33) = 1 and rate = 1 / 21, about 0.048. At 30 users, failures = 3 and rate =
            // 3 / 33, about 0.091.
            long avg = Math.round(baseMs * load(users));
            long completions = users;
            long failures = Math.round(completions * failShare * users / LEVELS[2]);
            // The guard keeps the t = 0 sample, which has 0 users and so 0 completions and 0
            // failures, at rate 0 instead of 0 / 0.
            float rate = completions + failures > 0 ? (float) failures / (completions + failures) : 0f;
            // Thirteen cells in TIME_COLUMNS order. SUCCESSES repeats completions, and SIZE_AVG is
            // 2 000 + 10 x base (9 500 for Pay). The three TTFB cells are an eighth, a quarter and
            // a half of avg.
            List<Object> cells = new ArrayList<>(List.of(t, users, avg, avg / 2, avg * 2, completions, completions,
                    failures, rate, 2_000L + Math.round(baseMs * 10), avg / 8, avg / 4, avg / 2));
            for (MetricDefinition extra : extras) {
                // Cells are added in the order of extras, so each lines up with its column. The
                // constants are compared by identity, and any extra that is neither HITS_SEC nor
                // PAGE_FAILURE_RATE gets the duration details.
                cells.add(extra == HITS_SEC ? users * 1.5f : extra == PAGE_FAILURE_RATE ? rate : details(t, avg));
            }
            set.addSample(cells.toArray());
        }
        return set;
    }

    /** Three page durations recorded in the sample period that starts at t, around avg. */
    private static DurationDetailMetric details(long t, long avg) {
        DurationDetailMetric detail = new DurationDetailMetric();
        for (int i = 0; i < 3; i++) {
            // Offsets of 0, 1 500 and 3 000 ms keep all three inside the 5 000 ms period.
            // Durations are avg x 0.8, 1.0 and 1.2, truncated: t = 60 000 and avg = 1 500 give (60
            // 000, 1 200), (61 500, 1 500) and (63 000, 1 800).
            detail.addDetail((int) t + 1500 * i, (int) (avg * (0.8 + 0.2 * i)));
        }
        return detail;
    }

    /** A recorded transaction with a 200 response. */
    private static HttpTransaction recorded(String verb, String url, String body) {
        // Only POST requests get a body; a GET is recorded with a null body.
        String requestBody = verb.equals("POST") ? "card=4111&amount=20" : null;
        // S-recorded is the recorded value named by each HTTP 500 error's substitution.
        return new HttpTransaction(new HttpRequest(verb + " " + url + " HTTP/1.1",
                new String[] {"Host: shop.example", "Cookie: session=S-recorded"}, requestBody),
                new HttpResponse("HTTP/1.1 200 OK", new String[] {"Content-Type: text/html"}, body));
    }

    /** Users that the plan runs at t ms: a linear ramp up to each level, then its plateau. */
    private static int usersAt(long t) {
        int from = 0;
        for (int i = 0; i < LEVELS.length; i++) {
            long rampStart = i * (RAMP_MS + PLATEAU_MS);
            if (t < rampStart + RAMP_MS) {
                // Integer division truncates. t = 45 000 gives 10 + 10 x 5 000 / 10 000 = 15, and
                // t = 85 000 gives 25. A ramp starts from the previous level, so t = 40 000 gives
                // 10, not 0.
                return (int) (from + (LEVELS[i] - from) * (t - rampStart) / RAMP_MS);
            }
            if (t < rampStart + RAMP_MS + PLATEAU_MS) {
                return LEVELS[i];
            }
            from = LEVELS[i];
        }
        // Times at or past 120 000 ms stay at the last level, 30.
        return from;
    }

    /** How much slower the system answers with that many users: 1.25 at 10, 2 at 20, 3.25 at 30. */
    private static double load(int users) {
        return 1 + users * users / 400.0;
    }

    /** Metric set id of the first transaction of the page with that name. */
    private static int firstTransactionSetId(LoadtestResult result, String pageName) {
        // Searches every testcase and returns the first page with that name, so a name shared by
        // two pages resolves to the earlier one. The cast relies on the page being a
        // PageAnalysisFacade, which addPage returns in addTestcases.
        for (ProfileEntryAnalysisFacade entry : result.getProfileEntries()) {
            for (PageStepAnalysisFacade page : entry.getPages()) {
                if (page.getName().equals(pageName)) {
                    return ((PageAnalysisFacade) page).getTransactions().get(0).getSetDefinition().getSetId();
                }
            }
        }
        throw new IllegalArgumentException("no page " + pageName);
    }

    /** Index in the result's errors of the first error whose description starts with the text. */
    private static int indexOfFirst(LoadtestResult result, String description) {
        List<com.webperfcenter.util.Error> errors = result.getErrors();
        for (int i = 0; i < errors.size(); i++) {
            // Matches by prefix, so HTTP 500 finds HTTP 500 Internal Server Error.
            if (errors.get(i).getDescription().startsWith(description)) {
                return i;
            }
        }
        return -1;
    }

    /** Prints a line "== job", then the job's result as pretty-printed JSON. */
    private static void print(String job, Object jobResult) throws JsonProcessingException {
        // The header line lets each job's JSON be found in the output by its name.
        System.out.println("== " + job);
        System.out.println(MAPPER.writeValueAsString(jobResult));
    }
}
