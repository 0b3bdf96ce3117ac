/* Stand-in for the outside load-test data model: one ranked page of a peak page analysis. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

/**
 * One ranked page and the testcase it belongs to.
 */
public class PeakPageAnalysisItem {

    private final PageStepAnalysisFacade page;
    private final Testcase testcase;

    PeakPageAnalysisItem(PageStepAnalysisFacade page, Testcase testcase) {
        this.page = page;
        this.testcase = testcase;
    }

    /** The page. */
    public PageStepAnalysisFacade getPage() {
        return page;
    }

    /** The testcase that holds the page. */
    public Testcase getTestcase() {
        return testcase;
    }
}
