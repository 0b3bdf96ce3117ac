package com.peltanor.metrics.analysis;

import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that pairs the active user count at a given point of a load test
 * with the overall page and server metrics of that test.
 */
public class PerformanceCorrelationService
{
  /**
   * Window size in milliseconds for callers that have no explicit window to pass to analyze.
   */
  public static final long DEFAULT_WINDOW_MS = 30000L;

  /**
    * Result for a point in time: active users plus overall page and server metrics.
    */
  public static class CorrelationResult
  {
    public long timestampOffsetMs;
    public long windowMs;
    public int activeUsersAtTimestamp;
    public List<PageMetricSnapshot> pageMetrics;
    public List<ServerMetricSnapshot> serverMetrics;
  }


  /**
    * Overall metrics of a single page.
    */
  public static class PageMetricSnapshot
  {
    public String pageName;
    public String testcaseName;
    public long avgDurationMs;
    public long completions;
    public float failureRate;
  }


  /**
    * Overall metrics of a single server.
    */
  public static class ServerMetricSnapshot
  {
    public String serverName;
    public List<MetricValue> metrics;
  }


  /**
    * Individual metric value.
    */
  public static class MetricValue
  {
    public String metricName;
    public double averageValue;
    public int sampleCount;
  }


  /**
    * Analyze performance at a specific timestamp within the load test.
    *
    * @param facade
    *            the loadtest analysis facade
    * @param timestampOffsetMs
    *            offset from test start in milliseconds (0 = first sample)
    * @param windowMs
    *            time window around the timestamp, recorded in the result
    * @return CorrelationResult with the active users at the timestamp and overall metrics
    */
  public CorrelationResult analyze(LoadtestAnalysisFacade facade,
                                    long timestampOffsetMs, long windowMs)
  {
    CorrelationResult result = new CorrelationResult();
    result.timestampOffsetMs = timestampOffsetMs;
    result.windowMs = windowMs;

    // windowStart and windowEnd are computed but never read, so metrics below are whole-test
    // totals, not limited to this window. Integer division drops an odd millisecond: 30001 ms
    // gives a half-width of 15000.
    long windowStart = timestampOffsetMs - (windowMs / 2);
    long windowEnd = timestampOffsetMs + (windowMs / 2);

    // Only the user count depends on the timestamp; everything else in the result is the same for
    // every offset.
    result.activeUsersAtTimestamp = facade.getUsersAtTime(timestampOffsetMs);

    // Each call walks all profile entries, pages and server samples again, so analyzeFullTest
    // repeats identical work once per interval.
    result.pageMetrics = collectOverallPageMetrics(facade);
    result.serverMetrics = collectOverallServerMetrics(facade);

    return result;
  }


  /**
    * Get correlation for full test duration (multiple timestamps).
    *
    * @param facade
    *            the loadtest analysis facade
    * @param testDurationMs
    *            total test duration in milliseconds
    * @param intervalMs
    *            interval between samples, also used as the window size
    * @return List of CorrelationResults at each interval
    */
  public List<CorrelationResult> analyzeFullTest(LoadtestAnalysisFacade facade,
                                                   long testDurationMs, long intervalMs)
  {
    List<CorrelationResult> results = new ArrayList<>();

    // Offsets run 0, interval, 2*interval and stay below the duration, so 60000 ms at 30000 ms
    // intervals yields offsets 0 and 30000. A zero or negative interval never advances the loop,
    // which then never ends while the duration is positive.
    for(long offset = 0; offset < testDurationMs; offset += intervalMs)
    {
      results.add(analyze(facade, offset, intervalMs));
    }

    return results;
  }


  /**
    * Collect overall page metrics from aggregate metric sets.
    * Returns only pages with completion data.
    */
  private List<PageMetricSnapshot> collectOverallPageMetrics(LoadtestAnalysisFacade facade)
  {
    List<PageMetricSnapshot> snapshots = new ArrayList<>();

    for(ProfileEntryAnalysisFacade entry : facade.getProfileEntries())
    {
      for(PageStepAnalysisFacade page : entry.getPages())
      {
        long avgDuration = page.getAverageDurationValue();
        long completions = page.getCompletionsValue();
        float failureRate = page.getFailureRateValue();

        // Pages with zero or negative completions are skipped, so a page that never finished does
        // not appear at all rather than showing a zero average.
        if(completions <= 0)
        {
          continue;
        }

        PageMetricSnapshot snapshot = new PageMetricSnapshot();
        snapshot.pageName = page.getName();
        snapshot.testcaseName = entry.getName();
        snapshot.avgDurationMs = avgDuration;
        snapshot.completions = completions;
        snapshot.failureRate = failureRate;
        snapshots.add(snapshot);
      }
    }

    return snapshots;
  }


  /**
    * Collect overall server metrics from aggregate metric sets.
    * Returns average values across all samples.
    */
  private List<ServerMetricSnapshot> collectOverallServerMetrics(LoadtestAnalysisFacade facade)
  {
    List<ServerMetricSnapshot> snapshots = new ArrayList<>();

    try
    {
      // A null server list returns an empty list, just as having no servers does.
      List<ServerAnalysisFacade> servers = facade.getServers();
      if(servers == null)
      {
        return snapshots;
      }

      for(ServerAnalysisFacade server : servers)
      {
        ServerMetricSnapshot snapshot = new ServerMetricSnapshot();
        snapshot.serverName = server.getName();
        snapshot.metrics = new ArrayList<>();

        IMetricSet metricSet = server.getMetricSet();
        MetricSetDefinition def = server.getSetDefinition();

        // Servers missing a metric set or definition are skipped and produce no snapshot.
        if(metricSet == null || def == null)
        {
          continue;
        }

        // The elapsed-time and user-count columns are excluded from averaging. A lookup that finds
        // nothing returns an index no column matches, so nothing is skipped.
        int elapsedTimeIdx = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        int totalUsersIdx = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        int numDefinitions = def.getNumberDefinitions();

        for(int col = 0; col < numDefinitions; col++)
        {
          if(col == elapsedTimeIdx || col == totalUsersIdx)
          {
            continue;
          }

          MetricDefinition metricDef = def.getDefinition(col);
          String metricName = metricDef.getName();

          double sum = 0;
          int count = 0;

          for(ISample sample : metricSet.getSampleList())
          {
            // Only numeric cells count, so the average is over the samples that carry a value and
            // sampleCount can differ between metrics.
            Object valObj = sample.getMetric(col);
            if(valObj instanceof Number)
            {
              sum += ((Number) valObj).doubleValue();
              count++;
            }
          }

          if(count > 0)
          {
            MetricValue mv = new MetricValue();
            mv.metricName = metricName;
            // Round to 2 decimal places
            mv.averageValue = Math.round((sum / count) * 100.0) / 100.0;
            mv.sampleCount = count;
            snapshot.metrics.add(mv);
          }
        }

        // A server whose columns hold no numeric data at all is left out of the result.
        if(!snapshot.metrics.isEmpty())
        {
          snapshots.add(snapshot);
        }
      }
    }
    catch(RuntimeException e)
    {
      // Return whatever was collected before the failure
    }

    return snapshots;
  }


}
