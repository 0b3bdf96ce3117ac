/*
 * Checks the error jobs of MetricsTransformer against a LoadTestFixture.standard() fixture. Each
 * test adds errors at millisecond offsets from START, through fixture.error on a transaction
 * picked by the shared transaction helper, through fixture.plainError, or through result.addError
 * directly. Results are read through DTO getters, or turned into Jackson trees with valueToTree so
 * that the assertions name the serialized property names. Every test builds its own fixture, so
 * the only things tests share are the transformer and the mapper.
 */
package com.peltanor.metrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltanor.metrics.dto.ErrorDetailDTO;
import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.PageTransactionsResponseDTO;
import com.webperfcenter.trainer.model.ParameterSubstitution;
import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.realbrowsers.model.exceptions.BrowserStepError;
import org.junit.jupiter.api.Test;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import static com.peltanor.metrics.LoadTestFixture.START;
import static com.peltanor.metrics.MetricsTransformerTest.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests MetricsTransformer's error jobs: the error summary, error instances and error detail,
 * and the page and transaction errors of the page, test case and transaction details.
 */
class MetricsTransformerErrorsTest {

    /**
     * Tolerance for comparing the double percentages in the error summaries.
     */
    private static final double EPS = 1e-6;

    private final MetricsTransformer transformer = new MetricsTransformer();
    /**
     * Converts DTOs to JsonNode trees, so the assertions check the JSON property names rather than
     * getter names.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void errorSummarySumsOccurrencesPerDescriptionMostFrequentFirst() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // One plain "Timeout" and three "HTTP 500" errors, spread over the Home and Cart pages, so
        // there are four errors in all.
        fixture.plainError("Timeout", 10_000, false);
        fixture.error(transaction(fixture, "Home", 0), "HTTP 500", 20_000, 500);
        fixture.error(transaction(fixture, "Cart", 0), "HTTP 500", 30_000, 500);
        fixture.error(transaction(fixture, "Cart", 0), "HTTP 500", 40_000, 500);

        // Errors are grouped by description whatever page they hit: "HTTP 500" has 3 of the 4
        // errors (3 / 4 × 100 = 75 %) and "Timeout" has 1 of 4 (25 %).
        List<ErrorSummaryDTO> summary = transformer.transformToErrorSummary(fixture.result, "t1");

        assertEquals(List.of("HTTP 500", "Timeout"),
                summary.stream().map(ErrorSummaryDTO::getErrorDescription).collect(Collectors.toList()));
        assertEquals(3, summary.get(0).getCount());
        assertEquals(75.0, summary.get(0).getPercentage(), EPS);
        assertEquals(1, summary.get(1).getCount());
        assertEquals(25.0, summary.get(1).getPercentage(), EPS);
    }

    @Test
    void errorInstancesGiveTimeSinceStartAndUsersThenSortByTime() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // The HTTP error goes in first at 90 s and the Timeout second at 15 s. The sort by time
        // therefore puts the Timeout first, while each error's index still gives its insertion
        // position.
        fixture.error(transaction(fixture, "Cart", 0), "HTTP 500", 90_000, 500);
        fixture.plainError("Timeout", 15_000, false);

        // A null description means no filter; page 0 with a page size of 10 covers both errors.
        JsonNode response = mapper.valueToTree(transformer.transformToErrorInstances(fixture.result, null, 0, 10));

        assertEquals(2, response.get("totalCount").asInt());
        JsonNode timeout = response.get("instances").get(0);
        assertEquals(1, timeout.get("index").asInt());
        // The timestamp is milliseconds since the test start, not START + 15,000, and it is
        // formatted as m:ss: 15,000 gives "0:15" and 90,000 gives "1:30".
        assertEquals(15_000, timeout.get("timestamp").asLong());
        assertEquals("0:15", timeout.get("timestampFormatted").asText());
        // The expected user levels, 10 at 15 s and 20 at 90 s, are the fixture's user counts at
        // those times.
        assertEquals(10, timeout.get("userLevel").asInt());
        assertEquals("Timeout", timeout.get("description").asText());
        // A plain error has no request or response behind it, so hasDetail is false. The HTTP
        // error made by fixture.error also reports its url, method and status.
        assertFalse(timeout.get("hasDetail").asBoolean());
        JsonNode http = response.get("instances").get(1);
        assertEquals(0, http.get("index").asInt());
        assertEquals("1:30", http.get("timestampFormatted").asText());
        assertEquals(20, http.get("userLevel").asInt());
        assertEquals("/cart", http.get("url").asText());
        assertEquals("POST", http.get("method").asText());
        assertEquals(500, http.get("httpStatus").asInt());
        assertTrue(http.get("hasDetail").asBoolean());
    }

    @Test
    void errorInstancesPageAndFilterByTheLongDescriptionWhenThereIsOne() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        fixture.error(transaction(fixture, "Cart", 0), "HTTP 500", 90_000, 500);
        fixture.plainError("Timeout", 15_000, false);
        // The third error has a short text "Slow", a long text "Page was slow", an offset of 30 s
        // and a true flag, which later shows up as warning.
        fixture.result.addError(new com.webperfcenter.util.Error("Slow", "Page was slow", START + 30_000, true));

        // An empty description acts like null, so all three errors count. Sorted by time they are
        // Timeout at 15 s, Slow at 30 s and HTTP at 90 s, so page 1 of size 1 holds Slow, shown by
        // its long text.
        JsonNode second = mapper.valueToTree(transformer.transformToErrorInstances(fixture.result, "", 1, 1));
        assertEquals(3, second.get("totalCount").asInt());
        assertEquals(1, second.get("instances").size());
        assertEquals("Page was slow", second.get("instances").get(0).get("description").asText());

        // Page 5 of size 2 starts at offset 10, past the three errors: the list is empty, but
        // totalCount still reports all matches.
        JsonNode pastTheEnd = mapper.valueToTree(transformer.transformToErrorInstances(fixture.result, null, 5, 2));
        assertEquals(0, pastTheEnd.get("instances").size());
        assertEquals(3, pastTheEnd.get("totalCount").asInt());

        JsonNode filtered = mapper.valueToTree(
                transformer.transformToErrorInstances(fixture.result, "Page was slow", 0, 10));
        assertEquals(1, filtered.get("totalCount").asInt());
        assertEquals("Page was slow", filtered.get("description").asText());
        // Index 2 is the error's insertion position among the three, not its position in the
        // filtered list.
        assertEquals(2, filtered.get("instances").get(0).get("index").asInt());
        assertTrue(filtered.get("instances").get(0).get("warning").asBoolean());
        // Matching uses the long text when there is one, so the short text "Slow" finds nothing.
        JsonNode shortText = mapper.valueToTree(transformer.transformToErrorInstances(fixture.result, "Slow", 0, 10));
        assertEquals(0, shortText.get("totalCount").asInt());
    }

    @Test
    void errorDetailGivesPlayedBackAndRecordedRequestAndResponse() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // The substitution records that the recorded value "abc" of "session" was replaced by
        // "xyz" during playback.
        PlaybackError error = fixture.error(transaction(fixture, "Cart", 0), "HTTP 500", 30_000, 500);
        ParameterSubstitutionList substitutions = new ParameterSubstitutionList();
        substitutions.add(new ParameterSubstitution("session", "abc", "xyz"));
        error.setSubstitutions(substitutions);

        // The argument is the error's position in the result's error list.
        ErrorDetailDTO detail = transformer.transformToErrorDetail(fixture.result, 0);

        assertTrue(detail.isHasDetail());
        assertEquals("POST /cart", detail.getRequestLine());
        assertEquals("Host: shop", detail.getRequestHeaders());
        assertEquals("played=1", detail.getRequestContent());
        assertEquals("500 Failed", detail.getResponseStatus());
        assertEquals("Server: app", detail.getResponseHeaders());
        assertEquals("failed", detail.getResponseContent());
        JsonNode substitution = mapper.valueToTree(detail.getSubstitutions()).get(0);
        assertEquals("session", substitution.get("name").asText());
        assertEquals("abc", substitution.get("recordedValue").asText());
        assertEquals("xyz", substitution.get("substitutedValue").asText());
        // The original fields hold the recorded transaction, so they differ from the played-back
        // pair above: "recorded=1" against "played=1", and "200 OK" against "500 Failed".
        assertTrue(detail.isHasOriginal());
        assertEquals("POST /cart", detail.getOriginalRequestLine());
        assertEquals("recorded=1", detail.getOriginalRequestContent());
        assertEquals("200 OK", detail.getOriginalResponseStatus());
        assertEquals("Content-Type: text/html", detail.getOriginalResponseHeaders());
        assertEquals("<html>ok</html>", detail.getOriginalResponseContent());
    }

    @Test
    void errorDetailExplainsWhyThereIsNoHttpDetail() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        fixture.plainError("Timeout", 15_000, false);
        // This PlaybackError is built with null in its last argument, and the test expects the
        // message that no HTTP detail was captured.
        fixture.result.addError(new PlaybackError("HTTP 500", null, START + 20_000, false, 999, null));

        // With two errors the valid indices are 0 and 1. Both 2 and -1 give the out-of-range
        // message and no detail.
        ErrorDetailDTO outOfRange = transformer.transformToErrorDetail(fixture.result, 2);
        assertFalse(outOfRange.isHasDetail());
        assertEquals("Error index 2 is out of range.", outOfRange.getNoDetailMessage());
        assertTrue(transformer.transformToErrorDetail(fixture.result, -1).getNoDetailMessage().contains("out of range"));

        // A plain error and a PlaybackError without captured HTTP get different messages; only
        // their prefixes are checked.
        ErrorDetailDTO plain = transformer.transformToErrorDetail(fixture.result, 0);
        assertFalse(plain.isHasDetail());
        assertTrue(plain.getNoDetailMessage().startsWith("No HTTP detail available"));

        ErrorDetailDTO notCaptured = transformer.transformToErrorDetail(fixture.result, 1);
        assertFalse(notCaptured.isHasDetail());
        assertTrue(notCaptured.getNoDetailMessage().startsWith("No HTTP detail was captured"));
    }

    @Test
    void errorDetailOfABrowserStepCarriesTheScreenshotAndHtml() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // The byte (byte) 250 is negative as a signed Java byte, so the Base64 check also covers
        // values above 127.
        byte[] screenshot = {1, 2, 3, (byte) 250};
        // The step error carries the set id of Home's first transaction, a step URL, the
        // screenshot and the page HTML.
        BrowserStepError error = new BrowserStepError("Step failed", null, START + 5_000, false,
                transaction(fixture, "Home", 0).getSetDefinition().getSetId(), "https://shop/checkout",
                screenshot, "<html>step</html>");
        // The request and response set here are expected to be overridden: the request line
        // becomes the step URL and the response content becomes the step HTML, not "ignored".
        error.setRequest(new HttpRequest("GET /checkout HTTP/1.1", null, null));
        error.setResponse(new HttpResponse("HTTP/1.1 200 OK", null, "ignored"));
        fixture.result.addError(error);

        ErrorDetailDTO detail = transformer.transformToErrorDetail(fixture.result, 0);

        assertTrue(detail.isHasDetail());
        assertEquals("https://shop/checkout", detail.getRequestLine());
        assertEquals(Base64.getEncoder().encodeToString(screenshot), detail.getScreenshotBase64());
        assertEquals("<html>step</html>", detail.getResponseContent());
        assertNull(detail.getResponseStatus());
        // A browser step error has no parameter substitutions, unlike a PlaybackError.
        assertNull(detail.getSubstitutions());
    }

    @Test
    void pageTestcaseAndTransactionDetailsHoldOnlyTheirOwnErrors() {
        LoadTestFixture fixture = LoadTestFixture.standard();
        // The descriptions are longer than the errorType values checked below, "HTTP 500" and
        // "Timeout", so errorType is expected to be only the leading part.
        fixture.error(transaction(fixture, "Cart", 0), "HTTP 500 Internal Server Error", 62_000, 500);
        fixture.error(transaction(fixture, "Home", 0), "Timeout warning", 31_000, 504);

        PageTransactionsResponseDTO cart = transformer.transformPageTransactions(fixture.result, "Shop", "Cart");
        JsonNode cartErrors = mapper.valueToTree(cart.getPageErrors());
        assertEquals(1, cartErrors.size());
        assertEquals(62_000, cartErrors.get(0).get("timestamp").asLong());
        // At detail level the timestamp is formatted as h:mm:ss, so 62,000 ms gives "0:01:02",
        // unlike the m:ss of the error instances.
        assertEquals("0:01:02", cartErrors.get(0).get("timestampFormatted").asText());
        assertEquals("HTTP 500", cartErrors.get(0).get("errorType").asText());
        assertEquals("/cart", cartErrors.get(0).get("url").asText());
        assertEquals(20, cartErrors.get(0).get("userLevel").asInt());
        assertFalse(cartErrors.get(0).get("isWarning").asBoolean());
        // Cart has one error, so its single summary row holds 100 %.
        assertEquals(100.0, cart.getErrorSummary().get(0).getPercentage(), EPS);

        // The test case details merge both pages' errors in time order, so Home's error at 31 s
        // comes before Cart's at 62 s.
        PageTransactionsResponseDTO shop = transformer.transformTestCaseDetails(fixture.result, "Shop");
        JsonNode shopErrors = mapper.valueToTree(shop.getPageErrors());
        assertEquals(2, shopErrors.size());
        assertEquals("Timeout", shopErrors.get(0).get("errorType").asText());
        assertEquals(10, shopErrors.get(0).get("userLevel").asInt());
        assertTrue(shopErrors.get(0).get("isWarning").asBoolean());
        assertEquals(2, shop.getPageFailures());
        assertEquals(2, shop.getErrorSummary().size());

        // Only index 0, the POST /cart transaction that got the error, reports it; index 1 has
        // none.
        assertEquals(1, transformer.transformTransactionDetails(fixture.result, "Shop", "Cart", 0).getPageErrors().size());
        assertTrue(transformer.transformTransactionDetails(fixture.result, "Shop", "Cart", 1).getPageErrors().isEmpty());
    }
}
