/*
 * Checks MetricsTransformer's summary, series, user-level, server, slowest-item, test case, detail
 * and capacity jobs against figures worked out from LoadTestFixture's data. Each test builds a
 * fresh fixture and may change its analysis settings, rampdown time or user ceiling, or add test
 * cases, pages and transactions. It then calls one transform method and checks DTO getters or
 * Jackson trees from valueToTree. Durations come in milliseconds from summaries and in seconds
 * from page and transaction figures. The static transaction helper is also used by
 * MetricsTransformerErrorsTest.
 */
package com.peltanor.metrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltanor.metrics.dto.EstimatedCapacityDTO;
import com.peltanor.metrics.dto.ExplorerTreeResponseDTO;
import com.peltanor.metrics.dto.PagePerformanceDTO;
import com.peltanor.metrics.dto.PageTransactionsResponseDTO;
import com.peltanor.metrics.dto.SlowestPagesResponseDTO;
import com.peltanor.metrics.dto.SlowestTransactionsResponseDTO;
import com.peltanor.metrics.dto.TestCaseDTO;
import com.peltanor.metrics.dto.TestSummaryDTO;
import com.peltanor.metrics.dto.TransactionMetricsDTO;
import com.peltanor.metrics.dto.TransactionPerformanceDTO;
import com.peltanor.metrics.dto.UserLevelDTO;
import com.peltanor.metrics.dto.UserLevelDataPointDTO;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests MetricsTransformer's summary, time series, user level, server, slowest page and
 * transaction, test case, explorer tree, detail and capacity jobs against the figures that
 * follow from the data of {@link LoadTestFixture}.
 */
class MetricsTransformerTest {

    /**
     * Tolerance for comparing doubles; figures such as 0.6 or 3.0 / 1100 are not exact in binary.
     */
    private static final double EPS = 1e-6;

    private final MetricsTransformer transformer = new MetricsTransformer();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The summary counts both Cart errors and the Timeout, three in all. totalPagesWithErrors is
     * expected to be 2, one for each Cart error; the Timeout adds nothing, as the exclusion test's
     * count of 1 shows.
     */
    @Test
    void summaryGivesUsersDurationsErrorRateAndSeriesFromTheResult() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        TransactionAnalysisFacade cartPost = transaction(fixture, "Cart", 0);
        fixture.error(cartPost, "HTTP 500", 30_000, 500);
        fixture.error(cartPost, "HTTP 500", 40_000, 500);
        fixture.plainError("Timeout", 50_000, false);

        TestSummaryDTO summary = transformer.transformToSummary(fixture.result, "t1");

        assertEquals("t1", summary.getTestName());
        assertEquals(20, summary.getMaxUsers());
        assertEquals(1100, summary.getTotalRequests());
        // The error rate is a fraction, not a percentage: 3 errors over 1,100 requests.
        assertEquals(3.0 / 1100, summary.getErrorRate(), EPS);
        // The average is the mean of eight samples: five of 200 ms and three of 600 ms give 2,800
        // / 8 = 350 ms.
        assertEquals((200 * 5 + 600 * 3) / 8.0, summary.getAvgDuration(), EPS);
        assertEquals(1200, summary.getP95Duration(), EPS);
        assertEquals(3, summary.getTotalErrors());
        assertEquals(2, summary.getTotalPagesWithErrors());
        assertFalse(summary.isHasExclusionRules());
        JsonNode series = mapper.valueToTree(summary.getTimeSeries());
        assertEquals(8, series.size());
        // Sample 5 sits at START + 5 × 10 s. At that point the value is 600 ms and there are 20
        // users.
        assertEquals(LoadTestFixture.START + 50_000, series.get(5).get("timestamp").asLong());
        assertEquals(600, series.get(5).get("value").asDouble(), EPS);
        assertEquals(20, series.get(5).get("users").asInt());
    }

    @Test
    void summaryCountsErrorsAfterExclusionRules() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        fixture.error(transaction(fixture, "Cart", 0), "HTTP 500", 30_000, 500);
        fixture.plainError("Timeout", 50_000, false);
        // The rule matches the description "HTTP 500", so only the Cart error is excluded and the
        // Timeout is kept.
        fixture.result.getAnalysisSettings().addErrorExclusionRule("HTTP 500");

        TestSummaryDTO summary = transformer.transformToSummary(fixture.result, "t1");

        assertTrue(summary.isHasExclusionRules());
        assertEquals(1, summary.getExcludedErrorCount());
        assertEquals(1, summary.getTotalErrorsAfterExclusion());
        assertEquals(1, summary.getTotalPagesWithErrors());
        // The only error tied to a page is the excluded one, so the count drops from 1 to 0.
        assertEquals(0, summary.getTotalPagesWithErrorsAfterExclusion());
    }

    @Test
    void timeSeriesGivesOnePointPerSummarySampleAtAbsoluteTime() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The "/" argument is passed through unchanged. The fixture's hits-per-second values match
        // its user counts, so each point's value and users agree.
        JsonNode series = mapper.valueToTree(transformer.transformToTimeSeries(fixture.result, "hitsPerSec", "/"));

        assertEquals(LoadTestFixture.USERS.length, series.size());
        for (int i = 0; i < LoadTestFixture.USERS.length; i++) {
            JsonNode point = series.get(i);
            assertEquals(LoadTestFixture.START + (long) i * LoadTestFixture.PERIOD, point.get("timestamp").asLong());
            assertEquals(LoadTestFixture.USERS[i], point.get("value").asDouble(), EPS);
            assertEquals(LoadTestFixture.USERS[i], point.get("users").asInt());
        }
    }

    @Test
    void userLevelsComeFromThePlanPlateausWithTheirMergedFigures() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The levels are the plan's plateaus, 10 and 20, each with the merged maximum response
        // time. Only one sample falls in the 20-user plateau.
        List<UserLevelDTO> levels = transformer.transformToUserLevels(fixture.result, "maxResponseTime", "/");

        assertEquals(List.of(10, 20), levels.stream().map(UserLevelDTO::getUserLevel).collect(Collectors.toList()));
        assertEquals(400, levels.get(0).getAverage(), EPS);
        assertEquals(1200, levels.get(1).getAverage(), EPS);
        assertEquals(1, levels.get(1).getSamples());
    }

    @Test
    void unknownMetricIdsGiveNoTimeSeriesButUserLevelsOfAveragePageDuration() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // An unknown metric id gives an empty time series. The user levels, though, fall back to
        // the average page duration of 200 ms and 600 ms.
        assertTrue(transformer.transformToTimeSeries(fixture.result, "noSuchMetric", "/").isEmpty());
        List<UserLevelDTO> levels = transformer.transformToUserLevels(fixture.result, "noSuchMetric", "/");
        assertEquals(2, levels.size());
        assertEquals(200, levels.get(0).getAverage(), EPS);
        assertEquals(600, levels.get(1).getAverage(), EPS);
    }

    @Test
    void userLevelsStopAtARampdownPlateauAndFallBackToTheAnalysisCeiling() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // The rampdown is only honoured because ignoring it is enabled here. At 60 s it cuts off
        // the 20-user plateau, leaving only 10.
        fixture.result.getAnalysisSettings().setIgnoreRampdownInUserAnalysisEnabled(true);
        fixture.result.setRampdownTime(LoadTestFixture.START + 60_000);

        assertEquals(List.of(10), transformer.transformExplorerTree(fixture.result).getUserLevels());

        // The last plateau ends at 80 s, right where this rampdown starts, so it is kept.
        fixture.result.setRampdownTime(LoadTestFixture.START + 80_000);
        assertEquals(List.of(10, 20), transformer.transformExplorerTree(fixture.result).getUserLevels());

        // A rampdown at the test start leaves no plateau, so the single level is the 15-user
        // ceiling.
        fixture.result.setRampdownTime(LoadTestFixture.START);
        fixture.result.setMaxUsersToAnalyze(15);
        assertEquals(List.of(15), transformer.transformExplorerTree(fixture.result).getUserLevels());
    }

    @Test
    void serverMetricsGiveCpuAndMemorySeriesPerServer() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        JsonNode servers = mapper.valueToTree(transformer.transformToServerMetrics(fixture.result, "t1"));

        assertEquals(1, servers.size());
        JsonNode server = servers.get(0);
        assertEquals("app", server.get("serverName").asText());
        assertEquals("host", server.get("serverHost").asText());
        JsonNode cpu = server.get("metrics").get("cpuTimeSeries");
        JsonNode memory = server.get("metrics").get("memoryTimeSeries");
        assertEquals(8, cpu.size());
        assertEquals(8, memory.size());
        // Server timestamps are expected without START added, unlike the page series: sample 4 is
        // at 40,000 ms, with 15 users.
        assertEquals(40_000, cpu.get(4).get("timestamp").asLong());
        assertEquals(30, cpu.get(4).get("value").asDouble(), EPS);
        assertEquals(15, cpu.get(4).get("users").asInt());
        assertEquals(55, memory.get(4).get("value").asDouble(), EPS);
    }

    @Test
    void serverMetricsByUserLevelGiveOneValuePerLevel() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The per-level server output uses the key "hostname", while the time-series output above
        // uses "serverHost".
        JsonNode servers = mapper.valueToTree(transformer.transformToServerMetricsUserLevel(fixture.result, "t1"));

        assertEquals(1, servers.size());
        assertEquals("app", servers.get(0).get("serverName").asText());
        assertEquals("host", servers.get(0).get("hostname").asText());
        JsonNode cpu = servers.get(0).get("metrics").get("cpuUserLevels");
        JsonNode memory = servers.get(0).get("metrics").get("memoryUserLevels");
        assertEquals(2, cpu.size());
        assertEquals(10, cpu.get(0).get("userLevel").asInt());
        // CPU averages 20 at 10 users and 40 at 20 users; memory averages 50 and 60.
        assertEquals(20, cpu.get(0).get("value").asDouble(), EPS);
        assertEquals(20, cpu.get(1).get("userLevel").asInt());
        assertEquals(40, cpu.get(1).get("value").asDouble(), EPS);
        assertEquals(50, memory.get(0).get("value").asDouble(), EPS);
        assertEquals(60, memory.get(1).get("value").asDouble(), EPS);
    }

    @Test
    void slowestPagesComeSlowestFirstWithPeakAndUserLevelFigures() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        SlowestPagesResponseDTO response = transformer.transformSlowestPagesData(fixture.result);

        assertEquals(List.of(10, 20), response.getUserLevels());
        assertEquals(List.of("Cart", "Home"),
                response.getPages().stream().map(PagePerformanceDTO::getPageName).collect(Collectors.toList()));
        PagePerformanceDTO cart = response.getPages().get(0);
        assertEquals("Shop", cart.getTestcase());
        assertEquals("/cart", cart.getUrl());
        // The peak duration is in seconds (1,200 ms as 1.2). The peak time is formatted as
        // hh:mm:ss at 50 s.
        assertEquals(1.2, cart.getPeakAvgDur(), EPS);
        assertEquals(20, cart.getPeakUsers());
        assertEquals("00:00:50", cart.getPeakTime());
        // The base duration is the figure at the first level, 10 users: 400 ms as 0.4 s.
        assertEquals(0.4, cart.getBaseDur(), EPS);
        assertEquals(List.of(new UserLevelDataPointDTO(10, 0.4), new UserLevelDataPointDTO(20, 1.2)),
                cart.getUserLevelData());
    }

    @Test
    void slowestTransactionsComeSlowestFirstWithQueryStringsMerged() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // "avg_dur" sorts by the largest average duration, so /cart at 1.2 s comes before /home at
        // 0.6 s.
        SlowestTransactionsResponseDTO response = transformer.transformSlowestTransactionsData(fixture.result, "avg_dur");

        assertEquals(List.of(10, 20), response.getUserLevels());
        List<TransactionPerformanceDTO> transactions = response.getTransactions();
        assertEquals(List.of("/cart", "/home"), urls(response));
        TransactionPerformanceDTO cart = transactions.get(0);
        assertEquals(1.2, cart.getMaxAvgDur(), EPS);
        assertEquals(0.6, transactions.get(1).getMaxAvgDur(), EPS);
        // "POST /cart" and "GET /cart?item=1": each 92 s over 110 completions of 1000 bytes
        assertEquals(184.0, cart.getCumulativeTime(), EPS);
        // Two merged transactions of 110 completions each give 220 completions and 220 × 1,000 =
        // 220,000 bytes.
        assertEquals(220, cart.getTotalCompletions());
        assertEquals(220_000, cart.getCumulativeBytes());
        assertEquals("Shop", cart.getTestcase());
        assertEquals("Cart", cart.getPageName());
    }

    @Test
    void slowestTransactionsSortByCumulativeTimeOrBytes() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        ProfileEntryAnalysisFacade admin = fixture.testcase("Admin", null);
        // Adds a test case Admin with a page Panel and one transaction for /admin, built with the
        // factor 3.
        fixture.transaction(fixture.page(admin, "Panel", 3), "GET", "/admin", 3);

        assertEquals(List.of("/admin", "/cart", "/home"),
                urls(transformer.transformSlowestTransactionsData(fixture.result, "avg_dur")));
        assertEquals(List.of("/cart", "/admin", "/home"),
                urls(transformer.transformSlowestTransactionsData(fixture.result, "cumulative")));
        // "/home" and "/admin" both move 110,000 bytes and keep the order first seen
        assertEquals(List.of("/cart", "/home", "/admin"),
                urls(transformer.transformSlowestTransactionsData(fixture.result, "cumulative_bytes")));
    }

    @Test
    void slowestTransactionsCountTestcasesAndPagesOfAMergedUrl() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        ProfileEntryAnalysisFacade admin = fixture.testcase("Admin", null);
        // The query string is dropped, so /home?tab=2 in another test case merges with Shop's
        // /home.
        fixture.transaction(fixture.page(admin, "Start", 4), "GET", "/home?tab=2", 4);

        TransactionPerformanceDTO home = transformer.transformSlowestTransactionsData(fixture.result, "avg_dur")
                .getTransactions().get(0);

        assertEquals("/home", home.getUrl());
        // With more than one source, the testcase and page fields hold counts instead of names.
        assertEquals("2 test cases", home.getTestcase());
        assertEquals("2 pages", home.getPageName());
        // The expected figures are Home's scaled by 4: 0.6 × 4 = 2.4 s, and 46 × 4 = 184 s added
        // to Home's own 46 s.
        assertEquals(2.4, home.getMaxAvgDur(), EPS);
        assertEquals(46.0 + 184.0, home.getCumulativeTime(), EPS);
    }

    @Test
    void testCasesListPagesWithTransactionsDurationsAndFailures() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        List<TestCaseDTO> testCases = transformer.transformTestCases(fixture.result);

        assertEquals(1, testCases.size());
        TestCaseDTO shop = testCases.get(0);
        assertEquals("Shop", shop.getTestcaseName());
        assertEquals(2, shop.getPageCount());
        assertEquals(3, shop.getTransactionCount());
        // The test case average is the mean of its two pages' 0.6 s and 1.2 s.
        assertEquals((0.6 + 1.2) / 2, shop.getAvgDur(), EPS);
        // Three transactions with six failures each give 18.
        assertEquals(3 * 6, shop.getErrorCount());
        assertEquals("/home", shop.getPages().get(0).getUrl());
        assertEquals(2, shop.getPages().get(1).getTransactionCount());
        assertEquals(1.2, shop.getPages().get(1).getAvgDur(), EPS);
        assertEquals(110, shop.getPages().get(0).getSuccesses());
        assertEquals(6, shop.getPages().get(0).getFailures());
        // The failure rate is a percentage of executions: 6 failures over 110 + 6 = 116.
        assertEquals(6 * 100.0 / 116, shop.getPages().get(0).getFailureRate(), EPS);
    }

    @Test
    void explorerTreeCountsTestcasesPagesAndTransactionsWithPlanUserLevels() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        ExplorerTreeResponseDTO tree = transformer.transformExplorerTree(fixture.result);

        assertEquals(1, tree.getTestCaseCount());
        assertEquals(2, tree.getTotalPageCount());
        assertEquals(3, tree.getTotalTransactionCount());
        assertEquals(List.of(10, 20), tree.getUserLevels());
        assertEquals("Shop", tree.getTestCases().get(0).getTestcaseName());
    }

    @Test
    void pageTransactionsGiveEachTransactionsFiguresAndThePageTotals() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        PageTransactionsResponseDTO page = transformer.transformPageTransactions(fixture.result, "Shop", "Cart");

        assertEquals("Cart", page.getPageName());
        assertEquals("Shop", page.getTestcase());
        assertEquals("/cart", page.getPageUrl());
        assertEquals(List.of(10, 20), page.getUserLevels());
        assertEquals(2, page.getTransactionCount());
        TransactionMetricsDTO post = page.getTransactions().get(0);
        assertEquals("POST /cart", post.getTransactionName());
        assertEquals("POST", post.getMethod());
        assertEquals("GET", page.getTransactions().get(1).getMethod());
        // positive AVG_DUR samples: 400 ms at 5..15 users (5 samples), 1200 ms at 20 users (3)
        assertEquals((400 * 5 + 1200 * 3) / 8.0 / 1000, post.getAvgDur(), EPS);
        assertEquals(2.4, post.getMaxDur(), EPS);
        assertEquals(0.2, post.getMinDur(), EPS);
        assertEquals(6, post.getFailures());
        assertEquals(110, post.getSuccesses());
        // The execution count is successes plus failures: 110 + 6.
        assertEquals(116, post.getExecutionCount());
        assertEquals(1000, post.getAvgSize());
        assertEquals(12, page.getPageErrorCount());
        // Twelve page errors over two transactions of 116 executions each, 232 in all.
        assertEquals(12 * 100.0 / 232, page.getPageFailureRate(), EPS);
        assertEquals(2.4, page.getPageMaxDur(), EPS);
        // The goal is reported as text, and it switches isPerformanceGoalEnabled on.
        assertEquals("< 1.0 sec", page.getPerformanceGoal());
        assertTrue(page.isPerformanceGoalEnabled());
        assertEquals(8, page.getTimeSeriesMetrics().size());
        // Elapsed time is formatted as m:ss, so sample 5 shows "0:50".
        assertEquals("0:50", page.getTimeSeriesMetrics().get(5).getElapsedTimeFormatted());
        assertEquals(1.2, page.getTimeSeriesMetrics().get(5).getAvgDur(), EPS);
    }

    @Test
    void testCaseDetailsGiveOneRowPerPageAndTheTestcaseGoal() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        PageTransactionsResponseDTO details = transformer.transformTestCaseDetails(fixture.result, "Shop");

        assertEquals("Shop", details.getPageName());
        assertEquals(List.of(10, 20), details.getUserLevels());
        assertEquals(2, details.getTransactions().size());
        // Rows follow page order, so Home is row 0 and Cart is row 1.
        TransactionMetricsDTO cart = details.getTransactions().get(1);
        assertEquals("Cart", cart.getPageName());
        assertEquals("/cart", cart.getUrl());
        // completion-weighted mean: (400 x 50 + 1200 x 60) / 110 users completed
        assertEquals(0.836, cart.getAvgDur(), EPS);
        assertEquals(2.4, cart.getMaxDur(), EPS);
        assertEquals(6, cart.getErrorCount());
        // 0.35 s matches the summary's 350 ms mean of the page-duration samples.
        assertEquals(0.35, details.getPageAvgDur(), EPS);
        assertEquals(1.2, details.getPageMaxDur(), EPS);
        assertEquals(0.1, details.getPageMinDur(), EPS);
        assertEquals(110, details.getPageSuccesses());
        assertEquals(6 * 100.0 / 116, details.getPageFailureRate(), EPS);
        assertEquals(3, details.getNumUrls());
        // At test case level these fields hold labels, the peak user count and the completions,
        // not a duration and a size.
        assertEquals("20 peak users", details.getBaselineDuration());
        assertEquals("110 completions", details.getBaselineSize());
        assertEquals("< 1.0 sec", details.getPerformanceGoal());
        assertTrue(details.isPerformanceGoalEnabled());
    }

    @Test
    void testCaseDetailsWithoutAGoalDisableTheGoal() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // The Admin test case is added with a null goal, and it has one page.
        fixture.page(fixture.testcase("Admin", null), "Panel", 1);

        PageTransactionsResponseDTO details = transformer.transformTestCaseDetails(fixture.result, "Admin");

        assertFalse(details.isPerformanceGoalEnabled());
        assertNull(details.getPerformanceGoal());
    }

    @Test
    void transactionDetailsGiveTheFiguresOfTheTransactionAtTheIndex() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        PageTransactionsResponseDTO details = transformer.transformTransactionDetails(fixture.result, "Shop", "Cart", 1);

        // At transaction level the page fields describe the transaction: its name, and its URL
        // with the query string kept.
        assertEquals("GET /cart?item=1", details.getPageName());
        assertEquals("/cart?item=1", details.getPageUrl());
        assertEquals(0.7, details.getPageAvgDur(), EPS);
        assertEquals(2.4, details.getPageMaxDur(), EPS);
        assertEquals(0.2, details.getPageMinDur(), EPS);
        assertEquals(6, details.getPageFailures());
        assertEquals(110, details.getPageSuccesses());
        assertEquals(6 * 100.0 / 116, details.getPageFailureRate(), EPS);
        // The baseline is the 10-user figure of 400 ms, formatted with two decimals.
        assertEquals("0.40 sec", details.getBaselineDuration());
        assertEquals(List.of(10, 20), details.getUserLevels());
        assertEquals("< 1.0 sec", details.getPerformanceGoal());
        assertTrue(details.isPerformanceGoalEnabled());
    }

    @Test
    void editionCheckClosesTheUserLevelTablesWhileTimeTablesStayOn() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // The settings turn user analysis on and time analysis off, yet every response is expected
        // to report the reverse.
        fixture.result.getAnalysisSettings().setAnalyzeByUsersEnabled(true);
        fixture.result.getAnalysisSettings().setAnalyzeByTimeEnabled(false);

        List<PageTransactionsResponseDTO> responses = List.of(
                transformer.transformPageTransactions(fixture.result, "Shop", "Cart"),
                transformer.transformTestCaseDetails(fixture.result, "Shop"),
                transformer.transformTransactionDetails(fixture.result, "Shop", "Cart", 0));

        for (PageTransactionsResponseDTO response : responses) {
            assertFalse(response.isAnalyzeByUsers());
            assertNull(response.getUserLevelMetrics());
            assertNull(response.getDurationByUserLevelChart());
            assertTrue(response.isAnalyzeByTime());
            // Eight samples give eight rows in the time table and in each over-time chart.
            assertEquals(8, response.getTimeSeriesMetrics().size());
            assertEquals(8, response.getDurationOverTimeChart().size());
            assertEquals(8, response.getFailuresOverTimeChart().size());
        }
    }

    @Test
    void unknownTestcasePageOrTransactionIndexGiveNull() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        assertNull(transformer.transformPageTransactions(fixture.result, "Nope", "Cart"));
        assertNull(transformer.transformPageTransactions(fixture.result, "Shop", "Nope"));
        assertNull(transformer.transformTestCaseDetails(fixture.result, "Nope"));
        assertNull(transformer.transformTransactionDetails(fixture.result, "Shop", "Nope", 0));
        // Cart has two transactions, so index 2 is past the end and -1 is before the start; both
        // give null, not an exception.
        assertNull(transformer.transformTransactionDetails(fixture.result, "Shop", "Cart", 2));
        assertNull(transformer.transformTransactionDetails(fixture.result, "Shop", "Cart", -1));
    }

    @Test
    void argumentThatIsNotAResultThrowsOrGivesAnEmptyAnswerByJob() {
        // Each job is handed a plain String where a result is expected, to see how it fails.
        Object notAResult = "not a result";

        // The summary job throws, while the server and slowest-transaction jobs give empty answers
        // and the slowest-pages job gives null.
        assertThrows(RuntimeException.class, () -> transformer.transformToSummary(notAResult, "t1"));
        assertTrue(transformer.transformToServerMetrics(notAResult, "t1").isEmpty());
        assertTrue(transformer.transformToServerMetricsUserLevel(notAResult, "t1").isEmpty());
        assertNull(transformer.transformSlowestPagesData(notAResult));
        SlowestTransactionsResponseDTO transactions = transformer.transformSlowestTransactionsData(notAResult, "cumulative");
        assertTrue(transactions.getTransactions().isEmpty());
        // Even with no transactions, the response echoes the requested sort key.
        assertEquals("cumulative", transactions.getSortBy());
    }

    @Test
    void capacityIsTheLastLevelWithinTheTestcaseDurationGoal() {
        // The expected durations, 800 ms at 10 users and 1,500 ms at 20, match the first array.
        LoadTestFixture fixture = new LoadTestFixture(new long[] {800, 1500}, new float[] {0f, 0f});
        fixture.testcase("Shop", 1000);

        // All null arguments mean the test case goal of 1,000 ms and an error threshold of 5 % are
        // used.
        EstimatedCapacityDTO capacity = transformer.transformToEstimatedCapacity(fixture.result, null, null, null);

        assertEquals(1000, capacity.getSettings().getDurationThresholdMs());
        assertEquals(5.0, capacity.getSettings().getErrorThresholdPercent(), EPS);
        // 800 ms is within 1,000 and passes; 1,500 ms is over and fails. So 10 users is the
        // capacity and 20 is the first level that exceeded it.
        assertEquals(10, capacity.getMaxCapacity());
        assertEquals(800, capacity.getMaxCapacityDurationMs(), EPS);
        assertEquals(20, capacity.getExceededCapacity());
        assertEquals(1500, capacity.getExceededCapacityDurationMs(), EPS);
        assertEquals(List.of("passed", "failed"), capacity.getUserLevelResults().stream()
                .map(EstimatedCapacityDTO.UserLevelCapacityResult::getStatus).collect(Collectors.toList()));
    }

    @Test
    void capacityThresholdFallsBackTo2000MsWithoutATestcaseGoal() {
        LoadTestFixture fixture = new LoadTestFixture(new long[] {800, 1500}, new float[] {0f, 0f});
        fixture.testcase("Shop", null);

        EstimatedCapacityDTO capacity = transformer.transformToEstimatedCapacity(fixture.result, null, null, null);

        // With no goal the threshold is 2,000 ms, so both levels pass and nothing exceeds
        // capacity.
        assertEquals(2000, capacity.getSettings().getDurationThresholdMs());
        assertEquals(20, capacity.getMaxCapacity());
        assertNull(capacity.getExceededCapacity());
    }

    @Test
    void capacityWithExplicitThresholdsJudgesTheMaximumDuration() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // "max" judges each level's maximum duration, 400 ms and 1,200 ms, against 1,000 ms, with
        // an error threshold of 20 %.
        EstimatedCapacityDTO capacity = transformer.transformToEstimatedCapacity(fixture.result, 1000.0, 20.0, "max");

        assertEquals("max", capacity.getSettings().getAnalysisMetric());
        assertEquals(10, capacity.getMaxCapacity());
        assertEquals(400, capacity.getMaxCapacityDurationMs(), EPS);
        assertEquals(20, capacity.getExceededCapacity());
        EstimatedCapacityDTO.UserLevelCapacityResult at20 = capacity.getUserLevelResults().get(1);
        assertEquals(1200, at20.getDurationMs(), EPS);
        // The error rate is a percentage here: 10 % is within the 20 % threshold, so only the
        // duration check fails at 20 users.
        assertEquals(10.0, at20.getErrorRate(), 1e-4);
        assertFalse(at20.isDurationPassed());
        assertTrue(at20.isErrorPassed());
    }

    /** The transaction at index of the named page of the first testcase. */
    static TransactionAnalysisFacade transaction(LoadTestFixture fixture, String pageName, int index) {
        // Looks only at the first profile entry and takes its first page with that name. An
        // unknown name throws NoSuchElementException and a bad index throws
        // IndexOutOfBoundsException. The stream is lazy, so get(index) runs only on the page that
        // matches.
        return fixture.result.getProfileEntries().get(0).getPages().stream()
                .filter(page -> page.getName().equals(pageName))
                .map(page -> ((PageAnalysisFacade) page).getTransactions().get(index))
                .findFirst().orElseThrow();
    }

    /**
     * Collects the transactions' URLs in response order, so a sort can be checked with one list
     * comparison.
     */
    private static List<String> urls(SlowestTransactionsResponseDTO response) {
        return response.getTransactions().stream().map(TransactionPerformanceDTO::getUrl).collect(Collectors.toList());
    }
}
