package com.peltanor.metrics.analysis;

import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Calculates Cumulative Impact on the Application (CIA) for each page
 * in the load test. CIA = average_duration * total_completions, representing
 * the total time the application spent serving a particular page across all
 * virtual users. Pages with the highest CIA represent the most significant
 * performance bottlenecks because even small improvements (or degradations)
 * in their response time have a large overall impact.
 */
public class CumulativeImpactService {

    /**
     * Builds one impact row per page across all profile entries, ranks them by cumulative time,
     * and returns at most limit rows; totalPages still counts every ranked page. A negative limit
     * makes subList throw.
     */
    public CumulativeImpactResult analyze(LoadtestAnalysisFacade facade, int limit) {
        List<PageImpact> impacts = new ArrayList<>();
        double totalCumulativeMs = 0;

        for (ProfileEntryAnalysisFacade entry : facade.getProfileEntries()) {
            String testcaseName = entry.getName();

            for (PageStepAnalysisFacade page : entry.getPages()) {
                long completions = page.getCompletionsValue();
                long avgDuration = page.getAverageDurationValue();
                // Pages with no completions or no measured duration would only add zero rows, so
                // they are dropped and never ranked.
                if (completions <= 0 || avgDuration <= 0) {
                    continue;
                }

                PageImpact impact = new PageImpact();
                impact.pageName = page.getName();
                impact.testcaseName = testcaseName;
                impact.avgDurationMs = avgDuration;
                impact.completions = completions;
                try {
                    // Overflow saturates to Long.MAX_VALUE so such a page sorts first instead of
                    // wrapping negative and sinking to the bottom.
                    impact.cumulativeTimeMs = Math.multiplyExact(avgDuration, completions);
                } catch (ArithmeticException e) {
                    impact.cumulativeTimeMs = Long.MAX_VALUE;
                }
                impact.failures = page.getFailuresValue();
                impact.failureRate = page.getFailureRateValue();

                // The total is a double so adding several saturated values cannot wrap; it can
                // lose precision for very large sums.
                totalCumulativeMs += impact.cumulativeTimeMs;
                impacts.add(impact);
            }
        }

        // Calculate percentage of total for each page
        if (totalCumulativeMs > 0) {
            for (PageImpact impact : impacts) {
                // Rounds to two decimals: 1234 of 5000 ms gives 0.2468, times 10000 is 2468,
                // divided by 100 is 24.68 percent.
                impact.percentOfTotal = Math.round(
                    (impact.cumulativeTimeMs / totalCumulativeMs) * 10000.0) / 100.0;
            }
        }

        // Sort by cumulative impact descending
        Collections.sort(impacts, new Comparator<PageImpact>() {
            @Override
            public int compare(PageImpact a, PageImpact b) {
                // Arguments are reversed for descending order; Long.compare avoids the overflow a
                // subtraction would hit near Long.MAX_VALUE.
                return Long.compare(b.cumulativeTimeMs, a.cumulativeTimeMs);
            }
        });

        // Assign rank numbers
        for (int i = 0; i < impacts.size(); i++) {
            // Ranks start at 1 and follow sorted order. Collections.sort is stable, so equal
            // impacts keep their encounter order.
            impacts.get(i).rank = i + 1;
        }

        CumulativeImpactResult result = new CumulativeImpactResult();
        result.totalPages = impacts.size();
        // Cast truncates the double sum; a sum beyond the long range clamps to Long.MAX_VALUE.
        result.totalCumulativeTimeMs = (long) totalCumulativeMs;

        // Apply limit
        if (impacts.size() > limit) {
            // Copies the sublist so the result does not hold a view backed by the full list.
            impacts = new ArrayList<>(impacts.subList(0, limit));
        }
        result.pages = impacts;

        return result;
    }

    // =========================================================================
    // Result classes
    // =========================================================================

    public static class CumulativeImpactResult {
        public int totalPages;
        public long totalCumulativeTimeMs;
        public List<PageImpact> pages;
    }

    public static class PageImpact {
        public int rank;
        public String pageName;
        public String testcaseName;
        public long avgDurationMs;
        public long completions;
        public long cumulativeTimeMs;
        public double percentOfTotal;
        public long failures;
        public float failureRate;
    }
}
