/*
 * Checks that an error is set beside its transaction. The error's own request and response count
 * as the actual side. The response recorded for the transaction counts as the expected side. The
 * setup records two errors, and the tests that append more number them from index 2. Errors are
 * picked by index, singly or as a range.
 */
package com.peltanor.metrics.analysis;

import com.peltanor.metrics.LoadTestFixture;
import com.peltanor.metrics.analysis.ErrorComparisonService.ErrorComparisonResult;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperformanceinc.datamodel.metrics.MetricSet;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.net.http.HttpTransaction;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.peltanor.metrics.LoadTestFixture.START;
import static com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests ErrorComparisonService: an error's request and actual response beside the response
 * recorded for its transaction, body truncation, and ranges of errors.
 */
class ErrorComparisonServiceTest {

    /**
     * This is rebuilt before each test, so errors that one test appends do not change another
     * test's indexes.
     */
    private LoadTestFixture fixture;
    /**
     * The truncation test adds its own transaction to this page.
     */
    private PageAnalysisFacade cart;

    /** Errors: 0 a plain warning at 5 s, 1 a 503 on POST /cart at 55 s. */
    @BeforeEach
    void recordErrors() {
        // Both levels are set, at 200 and 600 ms with 1 % and 10 % failures. The errors below take
        // indexes in the order they are added.
        fixture = new LoadTestFixture(new long[] {200, 600}, new float[] {0.01f, 0.10f});
        cart = fixture.page(fixture.testcase("Shop", 1000), "Cart", 2);
        // The expected 200, OK and <html>ok</html> asserted later come from this recorded
        // transaction.
        TransactionAnalysisFacade postCart = fixture.transaction(cart, "POST", "/cart", 2);
        fixture.plainError("Slow page", 5_000, true);
        // This is error 1: a 503 on the recorded POST /cart, 55 s into the test.
        fixture.error(postCart, "Unavailable", 55_000, 503);
    }

    @Test
    void comparesActualWithRecordedResponse() {
        ErrorComparisonResult result = new ErrorComparisonService().analyze(fixture.result, 1);

        assertEquals(1, result.errorIndex);
        assertEquals("Unavailable", result.message);
        // The timestamp is absolute: START plus the 55 s offset.
        assertEquals(START + 55_000, result.timestamp);
        assertFalse(result.isWarning);
        assertTrue(result.hasDetailedInfo);
        assertEquals("POST", result.requestMethod);
        assertEquals("/cart", result.requestUrl);
        assertEquals("played=1", result.requestBody);
        // The actual values come from the error's own response.
        assertEquals(503, result.actualStatusCode);
        assertEquals("Failed", result.actualStatusReason);
        assertEquals("failed", result.actualResponseBody);
        // The expected values come from the transaction's recorded response, not from the error.
        assertEquals(200, result.expectedStatusCode);
        assertEquals("OK", result.expectedStatusReason);
        assertEquals("<html>ok</html>", result.expectedResponseBody);
    }

    @Test
    void answersNullForAnIndexOutOfRange() {
        ErrorComparisonService service = new ErrorComparisonService();

        // Indexes on both sides of the two errors return null rather than throwing.
        assertNull(service.analyze(fixture.result, -1));
        assertNull(service.analyze(fixture.result, 2));
    }

    @Test
    void leavesDetailsEmptyForErrorsWithoutThem() {
        // A playback error that kept no request or response, on a transaction never recorded.
        fixture.result.addError(new PlaybackError("Lost", null, START + 60_000, false, 12_345, null));
        ErrorComparisonService service = new ErrorComparisonService();

        // The plain error has no transaction. Its detail strings stay null and its status codes
        // stay 0.
        ErrorComparisonResult plain = service.analyze(fixture.result, 0);
        assertEquals("Slow page", plain.message);
        assertTrue(plain.isWarning);
        assertFalse(plain.hasDetailedInfo);
        assertNull(plain.requestMethod);
        assertEquals(0, plain.actualStatusCode);

        // Index 2 is the error appended above, after the two from setup.
        ErrorComparisonResult lost = service.analyze(fixture.result, 2);
        assertFalse(lost.hasDetailedInfo);
        assertNull(lost.requestUrl);
        assertNull(lost.actualResponseBody);
        assertEquals(0, lost.expectedStatusCode);
        assertNull(lost.expectedResponseBody);
    }

    @Test
    void truncatesBodiesLongerThanFiveThousandCharacters() {
        MetricSet timeSet = new MetricSet(new MetricSetDefinition(900, ELAPSED_TIME, AVG_DUR));
        // The recorded response body is 6 000 characters long, so the expected side must be cut.
        TransactionAnalysisFacade big = cart.addTransaction("GET /big", timeSet, new HttpTransaction(
                new HttpRequest("GET /big HTTP/1.1", null, null),
                new HttpResponse("HTTP/1.1 200 OK", null, "e".repeat(6000))), 100);
        // This becomes error 2. Its request and response are then replaced with long bodies.
        PlaybackError error = fixture.error(big, "Mismatch", 30_000, 200);
        error.setRequest(new HttpRequest("GET /big HTTP/1.1", null, "q".repeat(5001)));
        // Exactly 5 000 characters is kept whole, because only bodies longer than the limit are
        // cut.
        error.setResponse(new HttpResponse("HTTP/1.1 200 OK", null, "a".repeat(5000)));

        ErrorComparisonResult result = new ErrorComparisonService().analyze(fixture.result, 2);

        // 5 001 characters are cut to the first 5 000, with the marker appended.
        assertEquals("q".repeat(5000) + "... [truncated]", result.requestBody);
        assertEquals("a".repeat(5000), result.actualResponseBody);
        assertEquals("e".repeat(5000) + "... [truncated]", result.expectedResponseBody);
    }

    @Test
    void analyzesARangeClampedToTheErrors() {
        ErrorComparisonService service = new ErrorComparisonService();

        // The arguments act as a start and a count. The window [1, 11) overlaps the two errors
        // only at index 1.
        assertEquals(List.of(1), indexes(service.analyzeRange(fixture.result, 1, 10)));
        assertEquals(List.of(0, 1), indexes(service.analyzeRange(fixture.result, 0, 2)));
        // The window [-1, 1) keeps only index 0. The count is applied before clamping, so the
        // range does not slide forward.
        assertEquals(List.of(0), indexes(service.analyzeRange(fixture.result, -1, 2)));
    }

    /**
     * Reduces the results to their indexes, so ranges can be compared as lists.
     */
    private static List<Integer> indexes(List<ErrorComparisonResult> results) {
        return results.stream().map(r -> r.errorIndex).collect(Collectors.toList());
    }
}
