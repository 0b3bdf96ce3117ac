package com.peltanor.metrics;

import com.webperfcenter.trainer.model.ParameterSubstitution;
import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.trainer.model.PlaybackError;
import com.peltanor.metrics.dto.ErrorDetailDTO;
import com.peltanor.metrics.dto.ErrorInstanceDTO;
import com.peltanor.metrics.dto.ErrorInstancesResponseDTO;
import com.peltanor.metrics.dto.ErrorSummaryDTO;
import com.peltanor.metrics.dto.EstimatedCapacityDTO;
import com.peltanor.metrics.dto.PageErrorDTO;
import com.peltanor.metrics.dto.SubstitutionDTO;
import com.webperformanceinc.datamodel.goals.NoPageDurationGoal;
import com.webperformanceinc.datamodel.goals.PageDurationGoal;
import com.webperformanceinc.datamodel.metrics.IMetricSet;
import com.webperformanceinc.datamodel.metrics.ISample;
import com.webperformanceinc.datamodel.metrics.MetricDefinition;
import com.webperformanceinc.datamodel.metrics.MetricSetDefinition;
import com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.webperformanceinc.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.webperformanceinc.net.http.HttpRequest;
import com.webperformanceinc.net.http.HttpResponse;
import com.webperformanceinc.net.http.HttpTransaction;
import com.webperformanceinc.realbrowsers.model.exceptions.BrowserStepError;
import com.webperformanceinc.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class MetricsTransformer {

    private static final Logger LOGGER = Logger.getLogger(MetricsTransformer.class.getName());

    /**
     * Build an error summary list from PageErrors.
     * Groups by error description, sorts by count descending.
     *
     * @param pageErrors List of PageErrors
     * @return List of error summaries
     */
    private List<ErrorSummaryDTO> createErrorSummaryFromPageErrors(List<PageErrorDTO> pageErrors) {
        List<ErrorSummaryDTO> errorSummaries = new ArrayList<>();

        if (pageErrors == null || pageErrors.isEmpty()) {
            return errorSummaries;
        }

        // Group by error description (message)
        Map<String, Integer> errorCounts = new LinkedHashMap<>();
        for (PageErrorDTO error : pageErrors) {
            String desc = error.getMessage();
            // Null and empty messages are counted together under one shared label, so they form a
            // single summary row.
            if (desc == null || desc.isEmpty()) {
                desc = "Unknown Error";
            }
            int count = errorCounts.getOrDefault(desc, 0);
            errorCounts.put(desc, count + 1);
        }

        List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(errorCounts.entrySet());
        // List.sort is stable, so messages with equal counts keep the order they were first seen
        // in, which the LinkedHashMap preserves.
        sortedEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));

        // Compute percentage relative to the total number of PageErrors
        int totalErrors = pageErrors.size();
        for (Map.Entry<String, Integer> entry : sortedEntries) {
            String errorDescription = entry.getKey();
            int count = entry.getValue();
            // Percentages are of all PageErrors, so the rows add up to 100: 3 of 8 errors gives
            // 37.5. The zero guard cannot trigger after the empty check above, but it keeps the
            // division safe.
            double percentage = totalErrors > 0 ? (count / (double) totalErrors) * 100.0 : 0.0;
            errorSummaries.add(new ErrorSummaryDTO(errorDescription, count, percentage));
        }

        return errorSummaries;
    }

    /**
     * Computes a default duration threshold for capacity analysis.
     * Uses the largest test-case duration goal when configured; falls back to 2000 ms.
     * Ignores NoPageDurationGoal goals.
     */
    private int computeDefaultDurationThresholdMs(LoadtestResult result) {
        final int FALLBACK_MS = 2000;
        int maxGoalMs = 0;
        try {
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            for (ProfileEntryAnalysisFacade entry : analysis.getProfileEntries()) {
                ITestcase testcase = entry.getProfileEntry().getITestcase();
                PageDurationGoal goal = testcase.getDefaultDurationGoal();
                // Test cases without a goal, or with the explicit "no goal" marker, are skipped so
                // they cannot lower or set the threshold.
                if (goal == null || goal instanceof NoPageDurationGoal) continue;
                int ms = goal.getMaxDuration();
                if (ms > maxGoalMs) maxGoalMs = ms;
            }
        } catch (Exception e) {
            LOGGER.warning("Could not derive duration threshold from test-case goals: " + e.getMessage());
        }
        // If reading the goals fails partway, the largest goal found before the failure is still
        // used. Only when no positive goal was seen does this return 2000 ms.
        return maxGoalMs > 0 ? maxGoalMs : FALLBACK_MS;
    }

    /**
     * Transform to Estimated Capacity DTO
     * Analyzes how many concurrent users the system can handle while staying within
     * configured performance thresholds (duration and error rate).
     *
     * @param loadtestResult LoadtestResult to analyze
     * @param durationThresholdMs Maximum acceptable duration in milliseconds (null = use test-case goal, or 2000 as fallback)
     * @param errorThresholdPercent Maximum acceptable error rate percentage (null = 5.0)
     * @param analysisMetric Which metric to analyze: "average", "max", or "min"
     * @return EstimatedCapacityDTO with capacity analysis results
     */
    public EstimatedCapacityDTO transformToEstimatedCapacity(Object loadtestResult,
                                                             Double durationThresholdMs,
                                                             Double errorThresholdPercent,
                                                             String analysisMetric) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;

            // intValue truncates the caller's threshold, so 1500.9 ms becomes 1500 ms.
            int durationThreshold = (durationThresholdMs != null)
                    ? durationThresholdMs.intValue()
                    : computeDefaultDurationThresholdMs(result);
            double errorThreshold = (errorThresholdPercent != null) ? errorThresholdPercent : 5.0;
            // The raw metric string is kept for the settings as given; only the switch below
            // lowercases it.
            String metric = (analysisMetric != null) ? analysisMetric : "average";

            // Create capacity DTO
            EstimatedCapacityDTO capacityDTO = new EstimatedCapacityDTO();

            // Set settings
            EstimatedCapacityDTO.CapacitySettings settings = new EstimatedCapacityDTO.CapacitySettings(
                durationThreshold, errorThreshold, metric
            );
            capacityDTO.setSettings(settings);

            // Get test summary metrics
            MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
            IMetricSet summarySet = summaryDef != null ? result.getMetricSetMap().getSet(summaryDef.getSetId()) : null;

            if (summaryDef == null || summarySet == null) {
                LOGGER.warning("No test summary metrics found in LoadtestResult for capacity analysis");
                return capacityDTO;
            }

            // Get all user levels that have samples in the test
            List<UserLevel> applicableLevels = extractUserLevelsFromTestPlan(result);
            if (applicableLevels.isEmpty()) {
                LOGGER.warning("No user levels have samples in this test for capacity analysis");
                return capacityDTO;
            }

            LOGGER.info(String.format("Capacity analysis: %d user levels, threshold=%dms, errorThreshold=%.1f%%, metric=%s",
                applicableLevels.size(), durationThreshold, errorThreshold, metric));

            // The aggregated definition is built from the summary definition, and the factory adds
            // the user-level column at the end. That is why the user level is read from the last
            // index below.
            MetricSetDefinition aggregatedDef = new MetricSetDefinition(0, summaryDef);
            UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(applicableLevels);
            IMetricSet aggregatedSet = factory.createMergedMetricSet(aggregatedDef, summarySet, result);

            if (aggregatedSet == null || aggregatedSet.getNumberSamples() == 0) {
                LOGGER.warning("User-level aggregation produced no data for capacity analysis");
                return capacityDTO;
            }

            // Determine which duration metric to use based on analysisMetric parameter
            MetricDefinition durationMetricDef;
            // Matching ignores case, and any unrecognised value silently analyses the average page
            // duration.
            switch (metric.toLowerCase()) {
                case "max":
                    durationMetricDef = PredefinedMetricDefinition.MAX_PAGE_DUR;
                    break;
                case "min":
                    durationMetricDef = PredefinedMetricDefinition.MIN_PAGE_DUR;
                    break;
                case "average":
                default:
                    durationMetricDef = PredefinedMetricDefinition.AVG_PAGE_DUR;
                    break;
            }

            // Find indices for required metrics; the user level is the last column
            final int numColumns = aggregatedDef.getNumberDefinitions();
            final int userLevelIndex = numColumns - 1;

            int durationIndex = aggregatedDef.findDefinitionIndex(durationMetricDef);
            int failureRateIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
            int failedPagesIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_FAILED);
            int totalPagesIndex = aggregatedDef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);

            // Failure-rate columns are optional, but without the chosen duration column no level
            // can be judged, so the settings-only DTO is returned.
            if (durationIndex == -1) {
                LOGGER.warning("Could not find duration metric (" + metric + ") in aggregated data");
                return capacityDTO;
            }

            // Process each aggregated sample (one per user level)
            List<EstimatedCapacityDTO.UserLevelCapacityResult> userLevelResults = new ArrayList<>();
            Integer lastPassedLevel = null;
            Double lastPassedDuration = null;
            Integer firstFailedLevel = null;
            Double firstFailedDuration = null;

            List<ISample> samples = aggregatedSet.getSampleList();
            for (ISample sample : samples) {
                Object userLevelObj = sample.getMetric(userLevelIndex);
                // Rows whose last column is not a UserLevel are left out of the results entirely.
                if (userLevelObj == null || !(userLevelObj instanceof UserLevel)) {
                    continue;
                }

                int userLevel = ((UserLevel) userLevelObj).getValue();

                // Skip level 0 (no users)
                if (userLevel == 0) {
                    continue;
                }

                // Extract duration metric
                Object durationObj = sample.getMetric(durationIndex);
                // A missing duration counts as 0 ms, which always passes the duration threshold.
                double durationMs = (durationObj != null) ? ((Number) durationObj).doubleValue() : 0.0;

                // Calculate error rate from pre-computed fields
                double errorRate = 0.0;
                // PAGE_FAILURE_RATE takes precedence. The failed and completed counts are only
                // consulted when that column is absent, and with neither source the error rate
                // stays 0.
                if (failureRateIndex >= 0) {
                    // Use PAGE_FAILURE_RATE if available
                    Object failureRateObj = sample.getMetric(failureRateIndex);
                    if (failureRateObj != null) {
                        // The stored rate is a fraction, so 0.03 becomes 3.0 and can be compared
                        // with the percent threshold.
                        errorRate = ((Number) failureRateObj).doubleValue() * 100.0; // Convert to percentage
                    }
                } else if (failedPagesIndex >= 0 && totalPagesIndex >= 0) {
                    // Calculate from PAGES_FAILED and PAGES_COMPLETED
                    Object failedObj = sample.getMetric(failedPagesIndex);
                    Object totalObj = sample.getMetric(totalPagesIndex);
                    if (failedObj != null && totalObj != null) {
                        double failed = ((Number) failedObj).doubleValue();
                        double completed = ((Number) totalObj).doubleValue();
                        // Failed pages are not part of the completed count, so attempts are their
                        // sum: 2 failed and 98 completed gives 2.0%.
                        double totalAttempts = failed + completed;
                        errorRate = totalAttempts > 0 ? (failed / totalAttempts) * 100.0 : 0.0;
                    }
                }

                // Check if this user level passes both thresholds
                boolean durationPassed = durationMs <= durationThreshold;
                boolean errorPassed = errorRate <= errorThreshold;

                // Create result for this user level
                EstimatedCapacityDTO.UserLevelCapacityResult levelResult =
                    new EstimatedCapacityDTO.UserLevelCapacityResult(
                        userLevel, durationMs, errorRate, durationPassed, errorPassed
                    );
                userLevelResults.add(levelResult);

                // Track passed/failed levels
                if (durationPassed && errorPassed) {
                    // This level passed both thresholds
                    lastPassedLevel = userLevel;
                    lastPassedDuration = durationMs;
                } else {
                    // This level failed (at least one threshold exceeded)
                    if (firstFailedLevel == null) {
                        // First failure
                        firstFailedLevel = userLevel;
                        firstFailedDuration = durationMs;
                    }
                    // Continue checking remaining levels in case some pass
                }

                LOGGER.info(String.format(
                    "User level %d: duration=%.2fms (%s), errorRate=%.2f%% (%s), status=%s",
                    userLevel,
                    durationMs, durationPassed ? "PASS" : "FAIL",
                    errorRate, errorPassed ? "PASS" : "FAIL",
                    (durationPassed && errorPassed) ? "PASSED" : "FAILED"
                ));
            }

            // Set capacity results
            // The last passing level is used for both min and max capacity
            capacityDTO.setMinCapacity(lastPassedLevel);
            capacityDTO.setMinCapacityDurationMs(lastPassedDuration);
            capacityDTO.setMaxCapacity(lastPassedLevel);
            capacityDTO.setMaxCapacityDurationMs(lastPassedDuration);
            capacityDTO.setExceededCapacity(firstFailedLevel);
            capacityDTO.setExceededCapacityDurationMs(firstFailedDuration);
            capacityDTO.setUserLevelResults(userLevelResults);

            LOGGER.info(String.format(
                "Capacity analysis complete: minCapacity=%s, maxCapacity=%s, exceededCapacity=%s",
                lastPassedLevel, lastPassedLevel, firstFailedLevel
            ));

            return capacityDTO;

        } catch (Exception e) {
            LOGGER.severe("Failed to transform estimated capacity: " + e.getMessage());
            e.printStackTrace();
            // Every failure, including a bad cast of the argument, reaches the caller as a
            // RuntimeException that wraps the cause.
            throw new RuntimeException("Estimated capacity transformation failed", e);
        }
    }

    /**
     * Transform to Error Instances DTO
     * Returns paginated list of individual errors at timestamps.
     * If description is null or empty, returns ALL errors paginated.
     *
     * @param loadtestResult LoadtestResult to analyze
     * @param description Filter by this error description, or null/empty for all errors
     * @param page Page number (0-based)
     * @param pageSize Number of items per page
     * @return ErrorInstancesResponseDTO with paginated error instances
     */
    public ErrorInstancesResponseDTO transformToErrorInstances(Object loadtestResult,
                                                               String description,
                                                               int page,
                                                               int pageSize) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            List<com.webperfcenter.util.Error> allErrors = result.getErrors();

            // Create analysis facade for user level queries
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            // Filter and build ALL error instances
            List<ErrorInstanceDTO> instances = new ArrayList<>();
            for (int i = 0; i < allErrors.size(); i++) {
                com.webperfcenter.util.Error err = allErrors.get(i);
                String longDesc = err.getLongDescription();
                // The long description is preferred, and the filter compares against that same
                // chosen text. Callers must therefore pass the long form whenever one exists.
                String desc = (longDesc != null && !longDesc.isEmpty()) ? longDesc : err.getDescription();

                // Filter by description if specified
                if (description != null && !description.isEmpty()) {
                    if (!description.equals(desc)) {
                        continue;
                    }
                }

                ErrorInstanceDTO dto = new ErrorInstanceDTO();
                // The index is the position in the unfiltered getErrors() list. It is set before
                // filtering and sorting, so it stays valid as the errorIndex argument of
                // transformToErrorDetail.
                dto.setIndex(i);

                long ts = err.getTime();
                dto.setTimestamp(ts);
                dto.setTimestampFormatted(formatElapsedTime(ts));
                dto.setDescription(desc != null ? desc : "");
                dto.setWarning(err.isWarningOnly());

                // Populate PlaybackError-specific fields
                if (err instanceof PlaybackError) {
                    PlaybackError pe = (PlaybackError) err;
                    String url = pe.getURL(result);
                    dto.setUrl(url != null ? url : "");

                    if (pe.hasDetailedPageInformation() && pe.getRequest() != null) {
                        if (pe.getRequest().getRequestLine() != null) {
                            dto.setMethod(pe.getRequest().getRequestLine().getMethodString());
                        }
                        if (pe.getResponse() != null) {
                            // A response without a status line is reported as status 0.
                            dto.setHttpStatus(pe.getResponse().getStatusLine() != null ? pe.getResponse().getStatusLine().getStatusCode() : 0);
                        }
                    }

                    dto.setHasDetail(pe.hasDetailedPageInformation());
                }

                // Enrich with user level at the time of error
                dto.setUserLevel(analysis.getUsersAtTime(ts));

                instances.add(dto);
            }

            // Sort by timestamp
            instances.sort(Comparator.comparingLong(ErrorInstanceDTO::getTimestamp));

            // Apply pagination directly to error instances
            int totalCount = instances.size();
            // Page numbering starts at 0. Page 2 with a size of 25 covers items 50 to 74, and a
            // page past the end yields an empty list rather than an error.
            int fromIndex = page * pageSize;
            int toIndex = Math.min(fromIndex + pageSize, totalCount);

            List<ErrorInstanceDTO> paged;
            if (fromIndex < totalCount) {
                paged = instances.subList(fromIndex, toIndex);
            } else {
                paged = Collections.emptyList();
            }

            // subList is a view of instances, so it is copied into a standalone list. The total
            // count is for all matches, not just this page.
            return new ErrorInstancesResponseDTO(new ArrayList<>(paged), totalCount, description);

        } catch (Exception e) {
            LOGGER.severe("[transformToErrorInstances] Failed: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Error instances transformation failed", e);
        }
    }

    /**
     * Transform to Error Detail DTO
     * Returns full HTTP request/response details for a single error instance.
     *
     * @param loadtestResult LoadtestResult to analyze
     * @param errorIndex Index of the error in the result's error list
     * @return ErrorDetailDTO with full HTTP details
     */
    public ErrorDetailDTO transformToErrorDetail(Object loadtestResult, int errorIndex) {
        try {
            LoadtestResult result = (LoadtestResult) loadtestResult;
            List<com.webperfcenter.util.Error> allErrors = result.getErrors();

            // Validate index
            if (errorIndex < 0 || errorIndex >= allErrors.size()) {
                ErrorDetailDTO dto = new ErrorDetailDTO();
                dto.setHasDetail(false);
                dto.setNoDetailMessage("Error index " + errorIndex + " is out of range.");
                return dto;
            }

            com.webperfcenter.util.Error err = allErrors.get(errorIndex);

            if (!(err instanceof PlaybackError)) {
                ErrorDetailDTO dto = new ErrorDetailDTO();
                dto.setHasDetail(false);
                dto.setNoDetailMessage("No HTTP detail available for this error type.");
                return dto;
            }

            PlaybackError pe = (PlaybackError) err;

            if (!pe.hasDetailedPageInformation()) {
                ErrorDetailDTO dto = new ErrorDetailDTO();
                dto.setHasDetail(false);
                dto.setNoDetailMessage("No HTTP detail was captured for this error. "
                    + "Enable 'Save Error Page Information' in test settings to capture request/response data.");
                return dto;
            }

            ErrorDetailDTO dto = new ErrorDetailDTO();
            dto.setHasDetail(true);

            // --- BrowserStepError: URL + screenshot + HTML ---
            if (pe instanceof BrowserStepError) {
                BrowserStepError bse = (BrowserStepError) pe;

                dto.setRequestLine(bse.getURL(result));

                byte[] screenshot = bse.getScreenshot();
                // Screenshots larger than 393216 bytes are dropped entirely rather than truncated.
                // At that limit the Base64 text is 524288 characters.
                if (screenshot != null && screenshot.length <= 393216) {
                    dto.setScreenshotBase64(Base64.getEncoder().encodeToString(screenshot));
                }

                String html = bse.getHTML();
                if (html != null) {
                    // HTML is cut at 50000 characters, and the flag tells the client the text is
                    // incomplete.
                    if (html.length() > 50000) {
                        dto.setResponseContent(html.substring(0, 50000));
                        dto.setResponseContentTruncated(true);
                    } else {
                        dto.setResponseContent(html);
                    }
                }

                // Browser step errors return here, so they never carry request fields,
                // substitutions or an original transaction.
                return dto;
            }

            // --- Standard PlaybackError: HTTP Request/Response ---

            // Request
            HttpRequest req = pe.getRequest();
            if (req != null) {
                if (req.getRequestLine() != null) {
                    dto.setRequestLine(req.getRequestLine().getMethodString() + " " + req.getRequestLine().getUrlString());
                } else {
                    dto.setRequestLine("");
                }
                dto.setRequestHeaders(headersToText(req.getHeaders() != null ? req.getHeaders().getHeaderStrings() : new String[0]));

                // Reading one character past the 50000 limit is what reveals that the body was
                // longer. The extra character is then removed below.
                String reqBody = req.getTextContent(50001);
                if (reqBody == null) reqBody = "";
                boolean reqTruncated = reqBody.length() > 50000;
                if (reqTruncated) {
                    reqBody = reqBody.substring(0, 50000);
                }
                dto.setRequestContent(reqBody);
                dto.setRequestContentTruncated(reqTruncated);
            }

            // Response
            HttpResponse resp = pe.getResponse();
            if (resp != null) {
                String statusText = "";
                if (resp.getStatusLine() != null) {
                    int code = resp.getStatusLine().getStatusCode();
                    String reason = resp.getStatusLine().getReasonPhrase();
                    // Yields "404 Not Found", or just "404" when the reason phrase is missing or
                    // empty.
                    statusText = code + (reason != null && !reason.isEmpty() ? " " + reason : "");
                }
                dto.setResponseStatus(statusText);

                dto.setResponseHeaders(headersToText(resp.getHeaders() != null ? resp.getHeaders().getHeaderStrings() : new String[0]));

                String respBody = resp.getTextContent(50001);
                if (respBody == null) respBody = "";
                boolean respTruncated = respBody.length() > 50000;
                if (respTruncated) {
                    respBody = respBody.substring(0, 50000);
                }
                dto.setResponseContent(respBody);
                dto.setResponseContentTruncated(respTruncated);
            }

            // Substitutions
            ParameterSubstitutionList subsList = pe.getSubstitutions();
            if (subsList != null && !subsList.isEmpty()) {
                List<SubstitutionDTO> subs = new ArrayList<>();
                for (ParameterSubstitution sub : subsList) {
                    subs.add(new SubstitutionDTO(
                        sub.getName(),
                        sub.getRecordedValue(),
                        sub.getSubstitutedValue()
                    ));
                }
                dto.setSubstitutions(subs);
            } else {
                // An empty list rather than null is set, so clients always get a list.
                dto.setSubstitutions(Collections.emptyList());
            }

            // --- Original request/response, looked up by the error's metric set id ---
            HttpTransaction originalTxn = result.findTransaction(pe.getMetricSetId());
            if (originalTxn != null) {
                dto.setHasOriginal(true);

                HttpRequest origReq = originalTxn.getRequest();
                if (origReq != null) {
                    if (origReq.getRequestLine() != null) {
                        dto.setOriginalRequestLine(
                            origReq.getRequestLine().getMethodString() + " " + origReq.getRequestLine().getUrlString());
                    }
                    dto.setOriginalRequestHeaders(headersToText(
                        origReq.getHeaders() != null ? origReq.getHeaders().getHeaderStrings() : new String[0]));
                    String origReqBody = origReq.getTextContent(50001);
                    if (origReqBody == null) origReqBody = "";
                    // The original bodies are cut to the same 50000-character limit as the
                    // playback copies.
                    if (origReqBody.length() > 50000) {
                        origReqBody = origReqBody.substring(0, 50000);
                    }
                    dto.setOriginalRequestContent(origReqBody);
                }

                HttpResponse origResp = originalTxn.getResponse();
                if (origResp != null) {
                    String origStatus = "";
                    if (origResp.getStatusLine() != null) {
                        int code = origResp.getStatusLine().getStatusCode();
                        String reason = origResp.getStatusLine().getReasonPhrase();
                        origStatus = code + (reason != null && !reason.isEmpty() ? " " + reason : "");
                    }
                    dto.setOriginalResponseStatus(origStatus);
                    dto.setOriginalResponseHeaders(headersToText(
                        origResp.getHeaders() != null ? origResp.getHeaders().getHeaderStrings() : new String[0]));
                    String origRespBody = origResp.getTextContent(50001);
                    if (origRespBody == null) origRespBody = "";
                    if (origRespBody.length() > 50000) {
                        origRespBody = origRespBody.substring(0, 50000);
                    }
                    dto.setOriginalResponseContent(origRespBody);
                }
            } else {
                dto.setHasOriginal(false);
            }

            return dto;

        } catch (Exception e) {
            LOGGER.severe("[transformToErrorDetail] Failed: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Error detail transformation failed", e);
        }
    }

    /**
     * Join an array of header strings into a single newline-delimited text string.
     */
    private String headersToText(String[] headers) {
        if (headers == null || headers.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String h : headers) {
            // A newline goes only between headers, so there is no trailing newline.
            if (sb.length() > 0) sb.append("\n");
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Build a map from elapsed time (ms) to total number of users at that time
     * from the analysis metric set.
     */
    private Map<Long, Integer> buildTimeToUsersMap(LoadtestResult result) {
        try {
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);
            IMetricSet metricSet = analysis.getMetricSet();
            MetricSetDefinition setDef = analysis.getSetDefinition();
            if (metricSet == null || setDef == null) {
                return Collections.emptyMap();
            }
            int elapsedTimeIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int totalUsersIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
            if (elapsedTimeIndex == -1 || totalUsersIndex == -1) {
                return Collections.emptyMap();
            }
            Map<Long, Integer> map = new TreeMap<>();
            for (ISample sample : metricSet.getSampleList()) {
                Object elapsed = sample.getMetric(elapsedTimeIndex);
                Object users = sample.getMetric(totalUsersIndex);
                // Only exact Long times and Integer counts are kept; samples holding other number
                // types are skipped.
                if (elapsed instanceof Long && users instanceof Integer) {
                    // When two samples share a time, the later sample's user count wins.
                    map.put((Long) elapsed, (Integer) users);
                }
            }
            return map;
        } catch (Exception e) {
            // Any failure is treated as "no data", and user-level lookups then return 0.
            return Collections.emptyMap();
        }
    }

    /**
     * Look up the number of users at a given elapsed time.
     * Uses floorEntry for nearest preceding timestamp, else the first entry.
     */
    private int getUserLevelAtTime(Map<Long, Integer> timeToUsers, long elapsedMs) {
        if (timeToUsers.isEmpty()) {
            return 0;
        }
        // A TreeMap is reused as is, and any other map is copied so that floorEntry is available.
        TreeMap<Long, Integer> treeMap = (timeToUsers instanceof TreeMap)
                ? (TreeMap<Long, Integer>) timeToUsers
                : new TreeMap<>(timeToUsers);
        // Uses the latest sample at or before the time: with entries at 0 and 1000, a time of 1500
        // takes the 1000 entry.
        Map.Entry<Long, Integer> floor = treeMap.floorEntry(elapsedMs);
        if (floor != null) {
            return floor.getValue();
        }
        // Times before the first sample take the first sample's user count instead of 0.
        Map.Entry<Long, Integer> first = treeMap.firstEntry();
        return first != null ? first.getValue() : 0;
    }

}
