/* Stand-in for the outside load-test data model: pages ranked by their peak value of a metric. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis;

import java.util.Collections;
import java.util.List;

/**
 * The pages of a result ranked slowest first; made by
 * LoadtestAnalysisFacade.getPeakPageAnalysisByUsers.
 */
public class PeakPageAnalysisFacade {

    private final List<PeakPageAnalysisItem> pageList;

    PeakPageAnalysisFacade(List<PeakPageAnalysisItem> pageList) {
        this.pageList = Collections.unmodifiableList(pageList);
    }

    /** The ranked pages, slowest first (read only). */
    public List<PeakPageAnalysisItem> getPageList() {
        return pageList;
    }
}
