package com.peltanor.metrics;

import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.ExplorerTreeResponseDTO;
import com.peltanor.metrics.dto.PageSummaryDTO;
import com.peltanor.metrics.dto.SlowestTransactionsResponseDTO;
import com.peltanor.metrics.dto.TestCaseDTO;
import com.peltanor.metrics.dto.TransactionPerformanceDTO;
import com.peltanor.metrics.dto.UserLevelDataPointDTO;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.webperformanceinc.report.failures.ErrorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * MetricsTransformer - Transforms LoadTest-Analytics metric data to UI-friendly DTOs
 *
 * This class converts the analytics library's data structures into simple DTOs
 * that the REST API and UI can consume.
 */
public class MetricsTransformer {
    private static final Logger LOGGER = Logger.getLogger(MetricsTransformer.class.getName());

    /**
     * Transform loadtest result to slowest transactions data.
     * Finds the top 10 transactions across all profile entries and pages, sorted by the requested metric.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @param sortBy Sort metric ("avg_dur", "cumulative", "cumulative_bytes")
     * @return SlowestTransactionsResponseDTO with top 10 transactions
     */
    public SlowestTransactionsResponseDTO transformSlowestTransactionsData(
            Object loadtestResult, String sortBy) {

        // The result is capped at this many rows after sorting, so the sort key decides which
        // transactions survive; each row also takes one colour from COLORS by its position.
        final int MAX_TRANSACTIONS = 10; // Always return top 10 transactions

        // One colour per row position; with MAX_TRANSACTIONS at 10 every row gets a distinct
        // colour, and the modulo below only wraps if the cap is raised.
        final String[] COLORS = {
            "#3b82f6", "#22c55e", "#f59e0b", "#8b5cf6", "#ef4444",
            "#06b6d4", "#eab308", "#ec4899", "#14b8a6", "#f97316"
        };

        // Any exception, including a failed cast of loadtestResult, is logged and turned into an
        // empty response rather than propagated, unlike the other transform methods which rethrow.
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = createSlowestTxnAnalysisFacade(result);

            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            if (entries == null || entries.isEmpty()) {
                LOGGER.warning("[transformSlowestTransactionsData] No profile entries found");
                return new SlowestTransactionsResponseDTO(new ArrayList<>(), new ArrayList<>(), sortBy);
            }

            // Collect all transactions from all profile entries and pages,
            // grouped by TxnUrl and merged across entries.
            Map<String, TxnHolder> holdersByUrl = new LinkedHashMap<>();

            for (ProfileEntryAnalysisFacade entry : entries) {
                String entryName = entry.getName();
                List<PageStepAnalysisFacade> pages = entry.getPages();
                if (pages == null) continue;

                for (PageStepAnalysisFacade page : pages) {
                    if (!(page instanceof PageAnalysisFacade)) continue;
                    PageAnalysisFacade pageAnalysis = (PageAnalysisFacade) page;

                    List<TransactionAnalysisFacade> txns = pageAnalysis.getTransactions();
                    if (txns == null) continue;

                    for (TransactionAnalysisFacade txn : txns) {
                        if (txn.getMetricSet() == null) continue;

                        // Get average duration (peak across time-series, stored in ms)
                        Number maxAvgDurNum = txn.computeMetricMaximum(PredefinedMetricDefinition.AVG_DUR);
                        double maxAvgDurMs = (maxAvgDurNum != null) ? maxAvgDurNum.doubleValue() : 0.0;
                        // Transactions whose peak average duration is missing, zero or negative
                        // are dropped entirely, so they never appear even when sorting by
                        // cumulative bytes.
                        if (maxAvgDurMs <= 0) continue;

                        // Compute cumulative metrics (in ms)
                        int avgDurIdx = txn.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                        int completionsIdx = txn.getSetDefinition()
                                .findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
                        // When no COMPLETIONS metric is defined, REPEATS stands in as the weight
                        // for the cumulative totals.
                        if (completionsIdx < 0) {
                            completionsIdx = txn.getSetDefinition()
                                    .findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
                        }
                        int sizeAvgIdx = txn.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);

                        double cumulativeMs = 0.0;
                        long totalCompletions = 0;
                        long cumulativeBytes = 0;

                        // Cumulative duration and completion count stay at zero unless both the
                        // duration and the weight metric exist; such holders still take part and
                        // sort last under "cumulative".
                        if (avgDurIdx >= 0 && completionsIdx >= 0) {
                            cumulativeMs = txn.computeMetricTotal(avgDurIdx, completionsIdx);
                            totalCompletions = txn.computeMetricSummation(completionsIdx).longValue();
                        }
                        if (sizeAvgIdx >= 0 && completionsIdx >= 0) {
                            // The byte total is truncated toward zero by the cast to long.
                            cumulativeBytes = (long) txn.computeMetricTotal(sizeAvgIdx, completionsIdx);
                        }

                        // URL+Name merge key: TxnUrl (strip query params), fallback to TxnName
                        String rawUrl = txn.getUrl();
                        // A blank URL falls back to the transaction name; if both are blank the
                        // transaction is skipped.
                        if (rawUrl == null || rawUrl.trim().isEmpty()) {
                            rawUrl = txn.getName();
                        }
                        if (rawUrl == null || rawUrl.trim().isEmpty()) continue;

                        // Strip everything from ? onwards for merge key
                        int qmark = rawUrl.indexOf('?');
                        // Dropping the query string makes "/a?x=1" and "/a?x=2" share the merge
                        // key "/a", so their totals are combined into one row.
                        String url = qmark >= 0 ? rawUrl.substring(0, qmark) : rawUrl;

                        // The same key can recur across pages and profile entries; later
                        // occurrences are merged into the first holder, which keeps its insertion
                        // position in the LinkedHashMap.
                        TxnHolder existing = holdersByUrl.get(url);
                        if (existing == null) {
                            holdersByUrl.put(url, new TxnHolder(
                                    txn, url, entryName, maxAvgDurMs,
                                    cumulativeMs, totalCompletions, cumulativeBytes));
                        } else {
                            existing.merge(txn, entryName, maxAvgDurMs,
                                    cumulativeMs, totalCompletions, cumulativeBytes);
                        }
                    }
                }
            }

            // Reached when every transaction lacked a metric set, a positive duration, or a usable
            // URL or name.
            if (holdersByUrl.isEmpty()) {
                LOGGER.warning("[transformSlowestTransactionsData] No transactions found with duration data");
                return new SlowestTransactionsResponseDTO(new ArrayList<>(), new ArrayList<>(), sortBy);
            }

            // Sort by requested metric
            List<TxnHolder> holders = new ArrayList<>(holdersByUrl.values());

            Comparator<TxnHolder> comparator;
            // Any sortBy value other than the two named ones, including null, falls through to
            // sorting by peak average duration; all three orders are descending.
            if ("cumulative_bytes".equals(sortBy)) {
                comparator = Comparator.<TxnHolder>comparingLong(h -> h.cumulativeBytes).reversed();
            } else if ("cumulative".equals(sortBy)) {
                comparator = Comparator.<TxnHolder>comparingDouble(h -> h.cumulativeMs).reversed();
            } else {
                comparator = Comparator.<TxnHolder>comparingDouble(h -> h.maxAvgDurMs).reversed();
            }
            // List.sort is stable, so holders with equal keys keep the order in which their URLs
            // were first seen.
            holders.sort(comparator);

            // Take top N
            List<TxnHolder> topHolders = holders.subList(0, Math.min(MAX_TRANSACTIONS, holders.size()));

            // Convert to DTOs
            List<TransactionPerformanceDTO> transactions = new ArrayList<>();
            List<Integer> userLevels = null;

            for (int i = 0; i < topHolders.size(); i++) {
                TxnHolder h = topHolders.get(i);

                // Merge time-series from all entries: aggregate by userLevel (max)
                Map<Integer, Double> aggregated = new LinkedHashMap<>();
                for (TransactionAnalysisFacade txn : h.allTxns) {
                    List<UserLevelDataPointDTO> pts = extractTransactionUserLevelData(txn);
                    for (UserLevelDataPointDTO pt : pts) {
                        // When several merged transactions report the same user level, the larger
                        // average duration wins, giving the worst case per level.
                        aggregated.merge(pt.getUserLevel(), pt.getAvgDur(), Math::max);
                    }
                }

                List<Integer> sortedLevels = new ArrayList<>(aggregated.keySet());
                // Data points are emitted in ascending user-level order regardless of the order
                // the transactions reported them.
                Collections.sort(sortedLevels);

                List<UserLevelDataPointDTO> userLevelData = new ArrayList<>();
                for (Integer ul : sortedLevels) {
                    userLevelData.add(new UserLevelDataPointDTO(ul, aggregated.get(ul)));
                }

                // Capture user levels from first transaction with data
                if (userLevels == null && !userLevelData.isEmpty()) {
                    userLevels = sortedLevels;
                }

                // The peak is taken from the merged series when one exists, otherwise from the
                // stored millisecond peak converted to seconds, for example 2500 ms becomes 2.5.
                double maxAvgDurSec = userLevelData.isEmpty()
                        ? h.maxAvgDurMs / 1000.0
                        : userLevelData.stream()
                                .mapToDouble(UserLevelDataPointDTO::getAvgDur)
                                .max()
                                .orElse(h.maxAvgDurMs / 1000.0);

                // Build display strings for multi-entry scenarios
                int distinctEntryCount = h.distinctEntries.size();
                // A holder seen in one profile entry shows the first transaction's name; seen in
                // three it shows "3 test cases".
                String testcaseDisplay = distinctEntryCount > 1
                        ? distinctEntryCount + " test cases"
                        : h.allTxns.get(0).getName();

                Set<String> distinctPages = new LinkedHashSet<>();
                for (TransactionAnalysisFacade t : h.allTxns) {
                    String p = t.getPage();
                    if (p != null && !p.isEmpty()) distinctPages.add(p);
                }
                // No named page gives "-", one gives its name, and more give a count such as "2
                // pages".
                String pageDisplay = distinctPages.isEmpty() ? "-"
                        : distinctPages.size() == 1 ? distinctPages.iterator().next()
                        : distinctPages.size() + " pages";

                TransactionPerformanceDTO dto = new TransactionPerformanceDTO(
                        testcaseDisplay,
                        pageDisplay,
                        h.url,  // transactionId = URL (merge key)
                        h.url,  // transactionLabel = URL string
                        COLORS[i % COLORS.length],
                        maxAvgDurSec,
                        h.cumulativeMs / 1000.0,  // cumulativeMs → cumulativeSeconds
                        h.totalCompletions,
                        h.cumulativeBytes,
                        userLevelData
                );

                transactions.add(dto);
            }

            // If no user levels found, use empty list
            if (userLevels == null) {
                userLevels = new ArrayList<>();
            }

            LOGGER.info(String.format(
                    "[transformSlowestTransactionsData] Transformed %d transactions (sortBy=%s), %d user levels",
                    transactions.size(), sortBy, userLevels.size()));

            return new SlowestTransactionsResponseDTO(userLevels, transactions, sortBy);

        } catch (Exception e) {
            LOGGER.warning("[transformSlowestTransactionsData] Error: " + e.getMessage());
            e.printStackTrace();
            return new SlowestTransactionsResponseDTO(new ArrayList<>(), new ArrayList<>(), sortBy);
        }
    }


    /**
     * Transform errors to error summary for UI visualization.
     * Aggregates errors by description and counts total errors.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @param testId The test identifier
     * @return List of error summaries sorted by count descending
     * @throws RuntimeException if transformation fails
     */
    public List<ErrorSummaryDTO> transformToErrorSummary(Object loadtestResult, String testId) {
        try {
            // Create LoadtestAnalysisFacade to access errors
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            // Count errors by description
            // Use descriptions as-is
            Map<String, Integer> errorCounts = new LinkedHashMap<>();
            List<ErrorModel> errorModels = analysis.getErrors();
            // Duplicate descriptions are summed, and the map keeps first-seen order for ties in
            // the sort below.
            for (ErrorModel error : errorModels) {
                String desc = error.getDescription();
                int currentCount = errorCounts.getOrDefault(desc, 0);
                errorCounts.put(desc, currentCount + error.getCount());
            }

            // Sort errors by count descending
            List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(errorCounts.entrySet());
            // The comparator reverses the natural order for a descending sort by count; equal
            // counts keep first-seen order because the sort is stable.
            sortedEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));

            // Calculate total error count
            int totalErrors = 0;
            for (Map.Entry<String, Integer> entry : sortedEntries) {
                totalErrors += entry.getValue();
            }

            // Build ErrorSummaryDTO list with percentages
            List<ErrorSummaryDTO> errorSummaries = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : sortedEntries) {
                String errorDescription = entry.getKey();
                int count = entry.getValue();

                // Calculate percentage of total errors
                double percentage = totalErrors > 0 ? (double) count / totalErrors * 100.0 : 0.0;

                errorSummaries.add(new ErrorSummaryDTO(errorDescription, count, percentage));
            }

            LOGGER.info(String.format("[transformToErrorSummary] Transformed %d error types, total errors: %d",
                    errorSummaries.size(), totalErrors));

            return errorSummaries;

        } catch (Exception e) {
            LOGGER.severe("[transformToErrorSummary] Failed to transform error summary: " + e.getMessage());
            e.printStackTrace();
            // Failures are rethrown wrapped, so callers must handle the exception rather than
            // receive an empty list.
            throw new RuntimeException("Error summary transformation failed", e);
        }
    }

    /**
     * Transform loadtest result to list of test cases for UI display.
     * Converts each ProfileEntry from the analysis library into a TestCaseDTO.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @return List of TestCaseDTO representing test cases (profile entries)
     * @throws RuntimeException if transformation fails
     */
    public List<TestCaseDTO> transformTestCases(Object loadtestResult) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            List<TestCaseDTO> testCases = new ArrayList<>();

            // Get profile entries from the analysis
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            if (entries == null || entries.isEmpty()) {
                LOGGER.warning("[transformTestCases] No profile entries found");
                return testCases;
            }

            // Transform each profile entry into a test case
            for (ProfileEntryAnalysisFacade entry : entries) {
                // Extract basic metadata
                String testcaseName = entry.getName();
                List<PageStepAnalysisFacade> pages = entry.getPages();
                // A null page list counts as zero pages, which also makes the test case average
                // zero below.
                int pageCount = pages != null ? pages.size() : 0;

                // Calculate transaction count across all pages
                int transactionCount = 0;
                int errorCount = 0;
                double totalDuration = 0.0;
                List<PageSummaryDTO> pageSummaries = new ArrayList<>();

                if (pages != null) {
                    for (PageStepAnalysisFacade page : pages) {
                        String pageName = page.getName();

                        // URL and transaction count, available for PageAnalysisFacade pages
                        String url = null;
                        // Pages that are not PageAnalysisFacade keep a null URL and zero counts
                        // but still contribute their duration and appear in the summary.
                        int pageTransactionCount = 0;
                        int pageErrorCount = 0;

                        // Track successes/failures
                        int pageSuccesses = 0;
                        int pageFailures = 0;

                        // Try to cast to PageAnalysisFacade to get detailed metrics
                        if (page instanceof PageAnalysisFacade) {
                            PageAnalysisFacade pageFacade = (PageAnalysisFacade) page;
                            url = pageFacade.getUrl();

                            // Get transactions and their metrics
                            List<TransactionAnalysisFacade> transactions = pageFacade.getTransactions();
                            if (transactions != null) {
                                pageTransactionCount = transactions.size();
                                // Every listed transaction is counted, including ones whose
                                // success or failure lookups fail below.
                                transactionCount += pageTransactionCount;

                                // Count successes and failures from transactions
                                for (TransactionAnalysisFacade txn : transactions) {
                                    // Each lookup is guarded on its own so a failing success count
                                    // does not stop the failure count, and negative values are
                                    // ignored.
                                    try {
                                        long successes = txn.getSuccessesValue();
                                        if (successes >= 0) {
                                            // The narrowing cast truncates counts above the int
                                            // range.
                                            pageSuccesses += (int) successes;
                                        }
                                    } catch (Exception e) {
                                        // If getting successes fails, continue
                                    }

                                    try {
                                        long failures = txn.getFailuresValue();
                                        if (failures >= 0) {
                                            pageFailures += (int) failures;
                                            // Failures are counted twice on purpose: once toward
                                            // the failure rate and once as the page's error count,
                                            // which also feeds the test case total.
                                            pageErrorCount += (int) failures;
                                        }
                                    } catch (Exception e) {
                                        // If getting failures fails, continue
                                    }
                                }
                            }
                        }

                        errorCount += pageErrorCount;

                        // Get page average duration and convert to seconds
                        double avgDur = page.getPeakAvgDurationValue() / 1000.0;
                        totalDuration += avgDur;

                        // Calculate failure rate
                        int totalAttempts = pageSuccesses + pageFailures;
                        // For example 3 failures and 1 success gives 75.0; a page with no attempts
                        // reports 0.0.
                        double failureRate = totalAttempts > 0
                                ? (double) pageFailures / totalAttempts * 100.0
                                : 0.0;

                        // Create PageSummaryDTO with URL and metrics
                        PageSummaryDTO pageSummary = new PageSummaryDTO(
                                pageName,
                                url,
                                pageTransactionCount,
                                avgDur,
                                pageErrorCount);
                        pageSummary.setSuccesses(pageSuccesses);
                        pageSummary.setFailures(pageFailures);
                        pageSummary.setFailureRate(failureRate);

                        pageSummaries.add(pageSummary);
                    }
                }

                // Calculate testcase average duration
                double testcaseAvgDur = pageCount > 0 ? totalDuration / pageCount : 0.0;

                // Create TestCaseDTO
                TestCaseDTO testCase = new TestCaseDTO(
                        testcaseName,
                        pageCount,
                        transactionCount,
                        testcaseAvgDur,
                        errorCount,
                        pageSummaries);

                testCases.add(testCase);
            }

            LOGGER.info(String.format("[transformTestCases] Transformed %d test cases",
                    testCases.size()));

            return testCases;

        } catch (Exception e) {
            LOGGER.severe("[transformTestCases] Failed to transform test cases: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Test cases transformation failed", e);
        }
    }

    /**
     * Transform loadtest result to explorer tree data structure.
     * Combines test cases with metadata and user level information.
     *
     * @param loadtestResult The Object loadtest result (cast from facade)
     * @return ExplorerTreeResponseDTO with complete explorer tree data
     * @throws RuntimeException if transformation fails
     */
    public ExplorerTreeResponseDTO transformExplorerTree(Object loadtestResult) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            // The facade is built but not used; its construction still runs before
            // transformTestCases.
            new LoadtestAnalysisFacade(result);

            // Transform test cases
            List<TestCaseDTO> testCases = transformTestCases(loadtestResult);

            // Calculate metadata
            int testCaseCount = testCases.size();
            int totalPageCount = 0;
            int totalTransactionCount = 0;

            for (TestCaseDTO testCase : testCases) {
                totalPageCount += testCase.getPageCount();
                totalTransactionCount += testCase.getTransactionCount();
            }

            // Extract user levels from the test plan
            // For explorer tree, we use all available user levels from the test plan
            List<UserLevel> userLevelObjects = extractUserLevelsFromTestPlan(result);

            // Convert UserLevel objects to Integer list for DTO
            List<Integer> userLevels = new ArrayList<>();
            for (UserLevel level : userLevelObjects) {
                // intValue truncates any fractional or out-of-range user level value.
                userLevels.add(level.getValue().intValue());
            }

            // Build ExplorerTreeResponseDTO
            ExplorerTreeResponseDTO response = new ExplorerTreeResponseDTO(
                    testCases,
                    testCaseCount,
                    totalPageCount,
                    totalTransactionCount,
                    userLevels);

            LOGGER.info(String.format(
                    "[transformExplorerTree] Transformed explorer tree: %d test cases, %d pages, %d transactions",
                    testCaseCount, totalPageCount, totalTransactionCount));

            return response;

        } catch (Exception e) {
            LOGGER.severe("[transformExplorerTree] Failed to transform explorer tree: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Explorer tree transformation failed", e);
        }
    }
}
