/*
 * Checks PerformanceCorrelationService against LoadTestFixture data. analyze pairs the user count
 * at a time offset with each page's and each server's figures, and analyzeFullTest repeats that
 * over a series of offsets. The tests check the echoed offset and window, the values reported, the
 * offsets generated, and which pages and servers are dropped. Each test starts from a fresh
 * standard fixture.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.PerformanceCorrelationService.CorrelationResult;
import com.peltanor.metrics.analysis.PerformanceCorrelationService.MetricValue;
import com.peltanor.metrics.analysis.PerformanceCorrelationService.PageMetricSnapshot;
import com.peltanor.metrics.analysis.PerformanceCorrelationService.ServerMetricSnapshot;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests PerformanceCorrelationService: the users active at an offset beside the whole-test page
 * and server figures, and the offsets of a full-test run.
 */
class PerformanceCorrelationServiceTest {

    @Test
    void pairsUsersAtTheOffsetWithPageAndServerFigures() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The arguments are the facade, the offset into the test and the window, both in ms, and
        // both come back unchanged on the result.
        CorrelationResult result = new PerformanceCorrelationService().analyze(fixture.facade(), 55_000, 30_000);

        assertEquals(55_000, result.timestampOffsetMs);
        assertEquals(30_000, result.windowMs);
        // 20 users are active at 55 s, the upper of the fixture's two user levels.
        assertEquals(20, result.activeUsersAtTimestamp);
        assertEquals(2, result.pageMetrics.size());
        PageMetricSnapshot cart = result.pageMetrics.get(1);
        assertEquals("Cart", cart.pageName);
        assertEquals("Shop", cart.testcaseName);
        // Cart's 836 ms is twice Home's 418 ms average asserted in the page metrics test.
        assertEquals(836, cart.avgDurationMs);
        assertEquals(110, cart.completions);
        // This is the same rate as Home: 6 failures over 116 attempts.
        assertEquals(6f / 116, cart.failureRate, 1e-6);
        assertEquals(1, result.serverMetrics.size());
        ServerMetricSnapshot server = result.serverMetrics.get(0);
        assertEquals("app@host", server.serverName);
        assertEquals(2, server.metrics.size());
        MetricValue cpu = server.metrics.get(0);
        assertEquals("CPU %", cpu.metricName);
        // Twice the users: 2 x 110 / 8 samples.
        assertEquals(27.5, cpu.averageValue, 1e-9);
        // The count is the same 8 samples that TestPhaseService reports for the whole test, not
        // only those inside the 30 s window.
        assertEquals(8, cpu.sampleCount);
        assertEquals("OS Memory %", server.metrics.get(1).metricName);
        assertEquals(53.75, server.metrics.get(1).averageValue, 1e-9);
    }

    @Test
    void analyzesEveryIntervalBeforeTheEndOfTheTest() {
        LoadTestFixture fixture = LoadTestFixture.standard();

        // The offsets run from 0 in 30 s steps and stop before 60 000. The 60 s argument, not the
        // fixture's 80 s, bounds the series, and its end value is excluded.
        List<CorrelationResult> results = new PerformanceCorrelationService()
                .analyzeFullTest(fixture.facade(), 60_000, 30_000);

        assertEquals(List.of(0L, 30_000L), results.stream().map(r -> r.timestampOffsetMs).collect(Collectors.toList()));
        // 5 users are active at the start and 10 at 30 s.
        assertEquals(List.of(5, 10), results.stream().map(r -> r.activeUsersAtTimestamp).collect(Collectors.toList()));
        assertEquals(30_000, results.get(1).windowMs);
        assertEquals(2, results.get(1).pageMetrics.size());
    }

    @Test
    void leavesOutPagesWithoutCompletionsAndServersWithoutNumbers() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        MetricSet idlePage = new MetricSet(new MetricSetDefinition(900, ELAPSED_TIME, AVG_DUR, COMPLETIONS));
        // Elapsed 0, an average of 300 ms and zero completions: a page with figures but nothing
        // finished.
        idlePage.addSample(0L, 300L, 0L);
        fixture.result.getProfileEntries().get(0).addPageStep("Idle", idlePage, 300);
        MetricSet idleServer = new MetricSet(new MetricSetDefinition(901, ELAPSED_TIME, TOTAL_USERS,
                new MetricDefinition("CPU %")));
        // Its CPU column holds null, so this server has no number to average.
        idleServer.addSample(0L, 5, null);
        fixture.result.addServer("idle@host", idleServer);

        // Home and Cart keep their fixture order, and only app@host remains among the servers.
        CorrelationResult result = new PerformanceCorrelationService().analyze(fixture.facade(), 0, 30_000);

        assertEquals(List.of("Home", "Cart"),
                result.pageMetrics.stream().map(p -> p.pageName).collect(Collectors.toList()));
        assertEquals(List.of("app@host"),
                result.serverMetrics.stream().map(s -> s.serverName).collect(Collectors.toList()));
    }
}
