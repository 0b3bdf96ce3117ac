/*
 * Checks PageMetricsService.analyze against LoadTestFixture data: each page's whole-test figures,
 * its throughput and its durations per user level, the order under each sort key, the
 * case-insensitive testcase filter, the limit, and the dropping of pages with no activity. Each
 * test builds its own fixture, and two of them add an Admin testcase through
 * fixtureWithAdminPages, so the tests share no state.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.PageMetricsService.PageMetricData;
import com.peltanor.metrics.analysis.PageMetricsService.PageMetricsResult;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests PageMetricsService: each page's whole-test figures, throughput and durations by user
 * level, and the sort keys, testcase filter and limit.
 */
class PageMetricsServiceTest {

    @Test
    void reportsEachPageWithItsFiguresSlowestFirst() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The arguments are the facade, the test duration in ms, the sort key, the testcase filter
        // (null for all) and the page limit; the duration and the key come back unchanged on the
        // result.
        PageMetricsResult result = new PageMetricsService().analyze(fixture.facade(), 80_000, "avgDuration", null, 10);

        assertEquals("avgDuration", result.sortedBy);
        assertEquals(80_000, result.testDurationMs);
        assertEquals(2, result.totalPagesFound);
        // Cart comes first because its 836 ms average, asserted in the correlation test, exceeds
        // Home's 418 ms.
        assertEquals(List.of("Cart", "Home"), names(result));
        PageMetricData home = result.pages.get(1);
        assertEquals("Shop", home.testcaseName);
        assertEquals(418, home.avgDurationMs);
        assertEquals(100, home.minDurationMs);
        assertEquals(1200, home.maxDurationMs);
        assertEquals(110, home.completions);
        assertEquals(6, home.failures);
        // The expected rate is failures over all attempts: 6 / (110 + 6) = 6 / 116.
        assertEquals(6f / 116, home.failureRate, 1e-6);
        // 110 completions in 80 s.
        assertEquals(82.5, home.throughputPerMin, 1e-9);
        // Home's whole-test 418 ms lies between its 200 ms at 10 users and its 600 ms at 20 users.
        assertEquals(2, home.userLevelData.size());
        assertEquals(10, home.userLevelData.get(0).userLevel);
        assertEquals(200, home.userLevelData.get(0).avgDurationMs);
        assertEquals(20, home.userLevelData.get(1).userLevel);
        assertEquals(600, home.userLevelData.get(1).avgDurationMs);
    }

    @Test
    void sortsByEachKeyDescending() {
        LoadTestFixture fixture = fixtureWithAdminPages();
        PageMetricsService service = new PageMetricsService();

        // With no sort key the order matches descending average duration: Cart 836, Home 418,
        // Report 300 ms.
        assertEquals(List.of("Cart", "Home", "Report"),
                names(service.analyze(fixture.facade(), 80_000, null, null, 10)));
        // Report's 5000 ms peak leads, and Cart comes ahead of Home, whose peak is 1200 ms.
        assertEquals(List.of("Report", "Cart", "Home"),
                names(service.analyze(fixture.facade(), 80_000, "maxDuration", null, 10)));
        // Report has 500 completions, while Home and Cart both have 110; on that tie the expected
        // order keeps Home ahead of Cart.
        assertEquals(List.of("Report", "Home", "Cart"),
                names(service.analyze(fixture.facade(), 80_000, "completions", null, 10)));
        // Report fails 100 of 600 attempts (about 0.167), against 6 of 116 for both Home and Cart,
        // which tie again.
        assertEquals(List.of("Report", "Home", "Cart"),
                names(service.analyze(fixture.facade(), 80_000, "failureRate", null, 10)));
    }

    @Test
    void filtersByTestcaseLimitsAndSkipsPagesWithoutActivity() {
        LoadTestFixture fixture = fixtureWithAdminPages();
        PageMetricsService service = new PageMetricsService();

        // "Idle" has neither completions nor failures.
        assertEquals(3, service.analyze(fixture.facade(), 80_000, null, null, 10).totalPagesFound);
        // The filter "SHOP" matches testcase "Shop" regardless of case and keeps only that
        // testcase's two pages.
        assertEquals(List.of("Cart", "Home"), names(service.analyze(fixture.facade(), 80_000, null, "SHOP", 10)));
        // A test duration of 0 gives a throughput of 0 rather than a division by zero. A limit of
        // 1 trims the list to the top page, while totalPagesFound still counts both matching
        // pages.
        PageMetricsResult limited = service.analyze(fixture.facade(), 0, null, "shop", 1);
        assertEquals(List.of("Cart"), names(limited));
        assertEquals(2, limited.totalPagesFound);
        assertEquals(0, limited.pages.get(0).throughputPerMin, 1e-9);
    }

    /**
     * The standard fixture plus testcase "Admin" with page "Report" (300 ms, peak 5000 ms, 500
     * completions, 100 failures) and page "Idle" (no activity).
     */
    private static LoadTestFixture fixtureWithAdminPages() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        ProfileEntryAnalysisFacade admin = fixture.testcase("Admin", null);
        MetricSet report = new MetricSet(new MetricSetDefinition(900, ELAPSED_TIME, AVG_DUR, MIN_DUR, MAX_DUR,
                COMPLETIONS, FAILURES));
        // Values follow the definition's column order: elapsed 0, average 300, minimum 100,
        // maximum 5000, 500 completions, 100 failures.
        report.addSample(0L, 300L, 100L, 5000L, 500L, 100L);
        admin.addPageStep("Report", report, 300);
        MetricSet idle = new MetricSet(new MetricSetDefinition(901, ELAPSED_TIME, AVG_DUR, MIN_DUR, MAX_DUR,
                COMPLETIONS, FAILURES));
        // All zeros, so Idle has neither completions nor failures and is left out of every result.
        idle.addSample(0L, 0L, 0L, 0L, 0L, 0L);
        admin.addPageStep("Idle", idle, 0);
        return fixture;
    }

    /**
     * Page names in result order, so each ordering can be compared as one list.
     */
    private static List<String> names(PageMetricsResult result) {
        return result.pages.stream().map(page -> page.pageName).collect(Collectors.toList());
    }
}
