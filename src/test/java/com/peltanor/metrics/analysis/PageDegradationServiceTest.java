/*
 * Checks each page's duration trend across the user levels, using LoadTestFixture pages at 10 and
 * 20 users. The degradation factor is the slowest level's average over the fastest. It is graded
 * into stable, moderate, significant and severe. analyze takes a name filter, a row limit and a
 * sort key. totalPagesAnalyzed counts the pages that pass the filter, not the rows returned.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.PageDegradationService.PageDegradationResult;
import com.peltanor.metrics.analysis.PageDegradationService.PageTrendData;
import com.webperfcenter.trainer.model.testplan.TestPlanStep;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests PageDegradationService: each page's durations by user level, its degradation factor and
 * level, and the page filter, sort and limit.
 */
class PageDegradationServiceTest {

    @Test
    void tracesEachPageFromTenToTwentyUsers() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The name filter and the sort key are null, so every page is kept in the default order.
        PageDegradationResult result = new PageDegradationService().analyze(fixture.facade(), null, 10, null);

        assertEquals(2, result.userLevelsAnalyzed);
        assertEquals(List.of(10, 20), result.userLevels);
        assertEquals(2, result.totalPagesAnalyzed);
        assertEquals(List.of("Home", "Cart"), names(result));
        PageTrendData home = result.pageTrends.get(0);
        assertEquals("Shop", home.testcaseName);
        assertEquals(418, home.overallAvgDurationMs);
        // 600 / 200 = 3.0, which reaches significant.
        assertEquals(3.0, home.degradationFactor, 1e-9);
        assertEquals("significant", home.degradationLevel);
        // These are the levels with the lowest and the highest average duration.
        assertEquals(10, home.minDurationUsers);
        assertEquals(20, home.maxDurationUsers);
        assertEquals(2, home.userLevelMetrics.size());
        assertEquals(10, home.userLevelMetrics.get(0).users);
        assertEquals(200, home.userLevelMetrics.get(0).avgDurationMs);
        assertEquals(100, home.userLevelMetrics.get(0).minDurationMs);
        assertEquals(30, home.userLevelMetrics.get(0).successes);
        assertEquals(20, home.userLevelMetrics.get(1).users);
        assertEquals(600, home.userLevelMetrics.get(1).avgDurationMs);
        assertEquals(1200, home.userLevelMetrics.get(1).maxDurationMs);
        assertEquals(6, home.userLevelMetrics.get(1).failures);
        // Cart at 20 users averages 1 200 ms, twice Home's 600 ms.
        assertEquals(1200, result.pageTrends.get(1).userLevelMetrics.get(1).avgDurationMs);
    }

    @Test
    void gradesDegradationFactorIntoLevels() {
        // 280 / 200 = 1.4, which is below the 1.5 moderate step.
        assertEquals("stable", levelOfSinglePage(200, 280));
        // 300 / 200 = 1.5, which is moderate.
        assertEquals("moderate", levelOfSinglePage(200, 300));
        // Significant from 3.0: see tracesEachPageFromTenToTwentyUsers.
        assertEquals("severe", levelOfSinglePage(200, 1000));
    }

    @Test
    void filtersSortsAndLimitsPages() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // A page ten times slower at 20 users, averaging 550 ms.
        MetricSet search = new MetricSet(new MetricSetDefinition(900, ELAPSED_TIME, TOTAL_USERS, AVG_DUR));
        search.addSample(10_000L, 10, 100L);
        search.addSample(50_000L, 20, 1000L);
        fixture.result.getProfileEntries().get(0).addPageStep("Search", search, 100);
        PageDegradationService service = new PageDegradationService();

        // With no sort key, Search comes first because its factor is 10, against 3.0 for Home.
        assertEquals(List.of("Search", "Home", "Cart"), names(service.analyze(fixture.facade(), null, 10, null)));
        assertEquals(List.of("Cart", "Search", "Home"),
                names(service.analyze(fixture.facade(), null, 10, "avgDuration")));
        // name sorts alphabetically.
        assertEquals(List.of("Cart", "Home", "Search"), names(service.analyze(fixture.facade(), null, 10, "name")));
        // The filter matches names that contain it, ignoring case, so "AR" keeps Cart and Search
        // but not Home.
        assertEquals(List.of("Cart", "Search"), names(service.analyze(fixture.facade(), "AR", 10, "name")));
        PageDegradationResult limited = service.analyze(fixture.facade(), "AR", 1, "name");
        assertEquals(List.of("Cart"), names(limited));
        // The limit cuts the rows to one, but the count stays at the two pages that matched.
        assertEquals(2, limited.totalPagesAnalyzed);
    }

    @Test
    void returnsNullWithFewerThanTwoLevels() {
        MetricSet summary = new MetricSet(new MetricSetDefinition(1, ELAPSED_TIME, TOTAL_USERS, AVG_DUR));
        summary.addSample(0L, 10, 200L);
        LoadtestResult result = new LoadtestResult("One level", summary);
        result.addTestPlanStep(new TestPlanStep(true, 0, 10_000, 10));

        // One plateau gives one level, which leaves no trend to measure.
        assertNull(new PageDegradationService().analyze(new LoadtestAnalysisFacade(result), null, 10, null));
    }

    private static String levelOfSinglePage(long duration10, long duration20) {
        LoadTestFixture fixture = new LoadTestFixture(new long[] {duration10, duration20}, new float[] {0f, 0f});
        // Home is added under Shop, and exactly one trend is expected below.
        fixture.page(fixture.testcase("Shop", null), "Home", 1);
        PageDegradationResult result = new PageDegradationService().analyze(fixture.facade(), null, 10, null);
        assertEquals(1, result.pageTrends.size());
        return result.pageTrends.get(0).degradationLevel;
    }

    /**
     * Reduces the result to its page names in order, for comparing filters and sorts.
     */
    private static List<String> names(PageDegradationResult result) {
        return result.pageTrends.stream().map(page -> page.pageName).collect(Collectors.toList());
    }
}
