/*
 * Checks that pages are ranked by average duration times completions, using the Home and Cart
 * pages that LoadTestFixture.standard() provides. The second test adds a page with no completions
 * and asks for one row. This shows that the page count, the total time and each page's share all
 * cover every page with completions, however many rows come back.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.CumulativeImpactService.CumulativeImpactResult;
import com.peltanor.metrics.analysis.CumulativeImpactService.PageImpact;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import org.junit.jupiter.api.Test;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests CumulativeImpactService: each page's average duration times completions, its share of
 * the total, the ranking and the limit.
 */
class CumulativeImpactServiceTest {

    @Test
    void ranksPagesByAverageDurationTimesCompletions() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        CumulativeImpactResult result = new CumulativeImpactService().analyze(fixture.facade(), 10);

        // Home: (200 ms x 50 + 600 ms x 60 completions) / 110 = 418 ms; Cart is twice as slow.
        assertEquals(2, result.totalPages);
        // Home gives 418 × 110 = 45 980 ms and Cart gives 836 × 110 = 91 960 ms, so the total is
        // 137 940 ms.
        assertEquals(418 * 110 + 836 * 110, result.totalCumulativeTimeMs);
        assertEquals(2, result.pages.size());
        PageImpact cart = result.pages.get(0);
        assertEquals(1, cart.rank);
        assertEquals("Cart", cart.pageName);
        assertEquals("Shop", cart.testcaseName);
        assertEquals(836, cart.avgDurationMs);
        assertEquals(110, cart.completions);
        assertEquals(836 * 110, cart.cumulativeTimeMs);
        // 91 960 / 137 940 is two thirds. The 1e-9 tolerance means the share must already be
        // rounded to two decimals, so 66.666… becomes 66.67.
        assertEquals(66.67, cart.percentOfTotal, 1e-9);
        assertEquals(6, cart.failures);
        // Failures are divided by all attempts, so 6 / (110 completions + 6 failures).
        assertEquals(6f / 116, cart.failureRate, 1e-6);
        PageImpact home = result.pages.get(1);
        assertEquals(2, home.rank);
        assertEquals("Home", home.pageName);
        assertEquals(418 * 110, home.cumulativeTimeMs);
        assertEquals(33.33, home.percentOfTotal, 1e-9);
    }

    @Test
    void limitsRowsButCountsAllPagesAndSkipsPagesWithoutCompletions() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        MetricSet idle = new MetricSet(new MetricSetDefinition(900, ELAPSED_TIME, AVG_DUR, COMPLETIONS));
        // A 500 ms average with zero completions would add 0 ms to any product.
        idle.addSample(0L, 500L, 0L);
        fixture.result.getProfileEntries().get(0).addPageStep("Idle", idle, 500);

        CumulativeImpactResult result = new CumulativeImpactService().analyze(fixture.facade(), 1);

        // Idle is not counted in totalPages, and the row limit of 1 does not shrink the count
        // either.
        assertEquals(2, result.totalPages);
        assertEquals(418 * 110 + 836 * 110, result.totalCumulativeTimeMs);
        assertEquals(1, result.pages.size());
        assertEquals("Cart", result.pages.get(0).pageName);
        // The share is still measured against the total of both pages, not just the one row
        // returned.
        assertEquals(66.67, result.pages.get(0).percentOfTotal, 1e-9);
    }
}
