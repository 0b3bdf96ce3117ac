package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.ErrorFilterService.ErrorFilterResult;
import com.peltanor.metrics.analysis.ErrorFilterService.FilteredError;
import com.peltanor.metrics.analysis.ErrorFilterService.StatusCodeCount;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.peltanor.metrics.LoadTestFixture.START;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests ErrorFilterService: errors filtered by HTTP status with the users active when they
 * occurred, the limit, and the counts by status code; warnings are left out.
 */
class ErrorFilterServiceTest {

    private LoadTestFixture fixture;

    /**
     * Errors: 0 a 500 on GET /home at 15 s (10 users), 1 a plain error at 25 s, 2 a warning at
     * 35 s, 3 a 503 on POST /cart at 55 s and 4 a 500 on it at 65 s (20 users).
     */
    @BeforeEach
    void recordErrors() {
        fixture = new LoadTestFixture(new long[] {200, 600}, new float[] {0.01f, 0.10f});
        ProfileEntryAnalysisFacade shop = fixture.testcase("Shop", 1000);
        TransactionAnalysisFacade home = fixture.transaction(fixture.page(shop, "Home", 1), "GET", "/home", 1);
        PageAnalysisFacade cart = fixture.page(shop, "Cart", 2);
        TransactionAnalysisFacade postCart = fixture.transaction(cart, "POST", "/cart", 2);
        fixture.error(home, "Server error", 15_000, 500);
        fixture.plainError("Timeout", 25_000, false);
        fixture.plainError("Slow page", 35_000, true);
        fixture.error(postCart, "Unavailable", 55_000, 503);
        fixture.error(postCart, "Server error", 65_000, 500);
    }

    @Test
    void listsErrorsOfAStatusWithTheUsersActiveThen() {
        // Filters on status 500 with a limit of 10, more than enough for both matches.
        ErrorFilterResult result = new ErrorFilterService().analyze(fixture.facade(), fixture.result, 500, 10);

        assertEquals("Checkout test", result.testName);
        assertEquals(500, result.filterStatusCode);
        assertEquals(2, result.totalMatching);
        assertEquals(2, result.errors.size());
        FilteredError first = result.errors.get(0);
        assertEquals(0, first.errorIndex);
        assertEquals("Server error", first.message);
        assertEquals(500, first.httpStatusCode);
        assertEquals(START + 15_000, first.timestamp);
        // The offset is the error's timestamp minus the test's START.
        assertEquals(15_000, first.timeOffsetMs);
        // Users are read at the error's time: 10 at 15 s and 20 at 65 s.
        assertEquals(10, first.activeUsersAtTime);
        assertEquals("/home", first.url);
        FilteredError second = result.errors.get(1);
        // errorIndex is the position in the full error list, so the second match is 4, not 1.
        assertEquals(4, second.errorIndex);
        assertEquals(65_000, second.timeOffsetMs);
        assertEquals(20, second.activeUsersAtTime);
        assertEquals("/cart", second.url);
    }

    @Test
    void countsErrorsByStatusCodeInAscendingOrder() {
        // The plain error has no status code and is counted under 0.
        List<StatusCodeCount> summary = new ErrorFilterService().getStatusCodeSummary(fixture.result);

        // The plain error has no status and counts under 0; the warning is left out.
        assertEquals(List.of("0=1", "500=2", "503=1"),
                summary.stream().map(c -> c.statusCode + "=" + c.count).collect(Collectors.toList()));
    }

    @Test
    void matchesEveryErrorWithoutAStatusAndDetailsOnlyUpToTheLimit() {
        ErrorFilterResult result = new ErrorFilterService().analyze(fixture.facade(), fixture.result, 0, 3);

        // Status 0 matches all four errors that are not warnings; totalMatching counts past the
        // limit of 3.
        assertEquals(4, result.totalMatching);
        // Indexes count the skipped warning too.
        assertEquals(List.of(0, 1, 3), result.errors.stream().map(e -> e.errorIndex).collect(Collectors.toList()));
        FilteredError plain = result.errors.get(1);
        assertEquals(0, plain.httpStatusCode);
        // A plain error has neither a status nor a URL.
        assertNull(plain.url);
    }
}
