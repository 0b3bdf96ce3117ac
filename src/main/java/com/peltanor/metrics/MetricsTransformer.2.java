package com.peltanor.metrics;

import com.peltanor.metrics.dto.PagePerformanceDTO;
import com.peltanor.metrics.dto.ServerMetricsUserLevelDTO;
import com.peltanor.metrics.dto.SlowestPagesResponseDTO;
import com.peltanor.metrics.dto.UserLevelDataPointDTO;
import com.peltanor.metrics.dto.UserLevelValueDTO;
import com.webperformanceinc.datamodel.metrics.loadtest.LoadtestResult;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.PeakPageAnalysisItem;
import com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MetricsTransformer {

	private static final Logger LOGGER = Logger.getLogger(MetricsTransformer.class.getName());

	/**
	 * Extract user levels from test plan steps
	 * Each plateau becomes a user level with min/current/max users from metric data
	 */
	private List<UserLevel> extractUserLevelsFromTestPlan(LoadtestResult loadtestResult) {
		List<UserLevel> testUserLevels = new ArrayList<>();

		List<com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep> testPlan =
			loadtestResult.getTestPlanSteps();

		int samplePeriod = loadtestResult.getLoadProfile().getSamplePeriod();
		com.webperformanceinc.datamodel.metrics.MetricSetDefinition testSummaryDef =
			loadtestResult.getDefinition().getTestSummaryDefinition();
		com.webperformanceinc.datamodel.metrics.IMetricSet testSummaryMetricSet =
			loadtestResult.getMetricSetMap().getSet(testSummaryDef.getSetId());

		int timeIndex = testSummaryDef.findDefinitionIndex(
			com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.ELAPSED_TIME);
		int usersIndex = testSummaryDef.findDefinitionIndex(
			com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.TOTAL_USERS);

		for (com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep plateau : testPlan) {
			if (!plateau.isPlateau()) {
				continue;
			}

			//stop at plateaus reaching into the rampdown when rampdown is ignored in user analysis
			if ((loadtestResult.getStartTime() + plateau.getStartTimeMillis()+ plateau.getDurationMillis()) >=
				loadtestResult.getRampdownTime() && loadtestResult.getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled()) {
				break;
			}

			// These are sentinels. If they are still set after scanning, no sample fell inside the
			// plateau, and the check further down skips it.
			int minUsers = Integer.MAX_VALUE;
			int maxUsers = Integer.MIN_VALUE;

			//align the plateau start to whole seconds
			long timeOfMetricToCheck = (((long) (plateau.getStartTimeMillis() / 1000)) * 1000);

			for (int i = 0; i < testSummaryMetricSet.getNumberSamples(); i++) {
				com.webperformanceinc.datamodel.metrics.ISample sample = testSummaryMetricSet.getSample(i);
				Number elapsedTime = (Number) sample.getMetric(timeIndex);
				boolean timeInRange1 = (elapsedTime.longValue() >= timeOfMetricToCheck);
				// A sample counts only if its whole period fits inside the plateau window: it
				// starts at elapsed time t and covers t to t+samplePeriod-1. With a plateau
				// starting at 12,000 ms, lasting 60,000 ms, and a 5,000 ms period, a sample at
				// 67,000 (ending at 71,999) is kept, while one at 68,000 (ending at 72,999) is
				// dropped.
				boolean timeInRange2 = ((elapsedTime.longValue()+samplePeriod-1) <= (timeOfMetricToCheck + plateau.getDurationMillis()));
				if (timeInRange1 && timeInRange2) {
					int numberUsers = ((Number) sample.getMetric(usersIndex)).intValue();
					if (numberUsers < minUsers) {
						minUsers = numberUsers;
					}
					if (numberUsers > maxUsers) {
						maxUsers = numberUsers;
					}
				}
			}

			//scan the samples a second time when the first pass found none
			if (minUsers == Integer.MAX_VALUE) {
				for (int i = 0; i < testSummaryMetricSet.getNumberSamples(); i++) {
					com.webperformanceinc.datamodel.metrics.ISample sample = testSummaryMetricSet.getSample(i);
					long elapsedTime = ((Number) sample.getMetric(timeIndex)).longValue();
					boolean timeInRange1 = (elapsedTime >= timeOfMetricToCheck);
					boolean timeInRange2 = ((elapsedTime+samplePeriod-1) <= (timeOfMetricToCheck + plateau.getDurationMillis()));

					if (timeInRange1 && timeInRange2) {
						int numberUsers = ((Number) sample.getMetric(usersIndex)).intValue();
						if (numberUsers < minUsers) {
							minUsers = numberUsers;
						}
						if (numberUsers > maxUsers) {
							maxUsers = numberUsers;
						}
					}
				}
			}

			// A plateau with no matching samples adds no user level. Samples from the rampdown or
			// from outside any plateau never create levels.
			if ((minUsers == Integer.MAX_VALUE) || (maxUsers == Integer.MIN_VALUE)) {
				//couldn't find this plateau in the actual data
				continue;
			}

			int plateauUsers = (int) plateau.getUserLevel();
			com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel newUserLevel;
			// When every matching sample shows the same user count, the level holds only the
			// planned plateau users. Otherwise it records the measured min and max around the
			// planned value.
			if (minUsers == maxUsers) {
				newUserLevel = new com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel(plateauUsers);
			} else {
				newUserLevel = new com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel(minUsers, plateauUsers, maxUsers);
			}

			// Duplicates are found through UserLevel equality, so two plateaus that produce an
			// equal level are listed once. The first one found keeps its place in the list.
			if (!testUserLevels.contains(newUserLevel)) {
				testUserLevels.add(newUserLevel);
			}
		}

		// If no plateau matched the data, one level from 0 to getMaxUsersToAnalyze() is added. The
		// returned list is therefore never empty.
		if (testUserLevels.isEmpty()) {
			int plateauUsers = loadtestResult.getMaxUsersToAnalyze();
			com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel newUserLevel =
				new com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel(0, plateauUsers,
					loadtestResult.getMaxUsersToAnalyze());
			testUserLevels.add(newUserLevel);
		}

		return testUserLevels;
	}

	/**
	 * Get metric index from metric name
	 * Maps server metric names to PredefinedMetricDefinition
	 */
	private int getMetricIndexForName(com.webperformanceinc.datamodel.metrics.MetricSetDefinition setDef, String metricName) {
		com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition metricDef = null;

		// Map metric names to PredefinedMetricDefinition
		switch (metricName) {
			case "responseTime":
				metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.AVG_PAGE_DUR;
				break;
			case "hitsPerSec":
				metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.HITS_SEC;
				break;
			case "pagesPerSec":
				metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.PAGES_PER_SEC;
				break;
			case "bandwidthIn":
				metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.BANDWIDTH_IN;
				break;
			case "bandwidthOut":
				metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.BANDWIDTH_OUT;
				break;
			case "errorRate":
				// Page failure rate for summary metric
				metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.PAGE_FAILURE_RATE;
				break;
			case "failedPages":
			case "totalPagesFailed":
				metricDef = com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.TOTAL_PAGES_FAILED;
				break;
			default:
				LOGGER.warning("Unknown metric name: " + metricName);
				// Unknown names return -1 without a lookup. Callers must treat a negative index as
				// missing before reading a sample.
				return -1;
		}

		// Find the index in the metric set definition
		return setDef.findDefinitionIndex(metricDef);
	}

	/**
	 * Convert metric value to double
	 * Handles Double, Float, Long and Integer; anything else gives 0.0
	 */
	private double convertMetricToDouble(Object value) {
		// Null and any type not listed, such as BigDecimal, both become 0.0. A missing value
		// cannot be told apart from a real zero.
		if (value == null) {
			return 0.0;
		}

		if (value instanceof Double) {
			return (Double) value;
		}

		if (value instanceof Float) {
			return ((Float) value).doubleValue();
		}

		if (value instanceof Long) {
			return ((Long) value).doubleValue();
		}

		if (value instanceof Integer) {
			return ((Integer) value).doubleValue();
		}

		// Default fallback
		return 0.0;
	}


	/**
	 * Parse numeric string to long.
	 * Handles comma separators and invalid values gracefully.
	 */
	private long parseNumeric(String value, long defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}

		try {
			// Remove comma separators and parse
			String cleaned = value.replace(",", "").trim();
			return Long.parseLong(cleaned);
		} catch (NumberFormatException e) {
			LOGGER.warning(String.format("Failed to parse numeric value: '%s', using fallback: %d", value, defaultValue));
			return defaultValue;
		}
	}

	// ==========================================================================================
	// SERVER METRICS USER LEVEL TRANSFORMATION
	// ==========================================================================================

	/**
	 * Transform LoadtestResult into List of ServerMetricsUserLevelDTO.
	 *
	 * For each server, the user-level metric set is read and every metric column is grouped
	 * under a key with a "UserLevels" suffix (e.g. "cpuUserLevels"), holding one value per user level.
	 *
	 * DATA SOURCE:
	 * - Iterates through each ServerAnalysisFacade in LoadtestAnalysisFacade
	 * - Extracts user-level metric sets from each server
	 * - Each sample corresponds to a specific user level
	 *
	 * @param loadtestResult Full LoadtestResult object
	 * @param testId Test ID for logging purposes
	 * @return List of ServerMetricsUserLevelDTO objects (empty on error)
	 */
	public List<ServerMetricsUserLevelDTO> transformToServerMetricsUserLevel(
			Object loadtestResult,
			String testId) {

		try {
			// If the argument is not a LoadtestResult, the cast throws and the outer catch returns
			// an empty list.
			LoadtestResult result = (LoadtestResult) loadtestResult;
			LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(result);

			// Get servers list using the API method
			List<com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade> servers =
				analysisFacade.getServers();

			if (servers == null || servers.isEmpty()) {
				LOGGER.info("[transformToServerMetricsUserLevel] No servers found for test: " + testId);
				return new ArrayList<>();
			}

			LOGGER.info(String.format(
				"[transformToServerMetricsUserLevel] Found %d servers for test: %s",
				servers.size(), testId));

			List<ServerMetricsUserLevelDTO> serverMetricsList = new ArrayList<>();

			// Process each server
			for (com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade server : servers) {
				// The catch here covers one server at a time. A server that fails is left out of
				// the result, and the remaining servers are still processed.
				try {
					// Get the user-level metric set from this server
					com.webperformanceinc.datamodel.metrics.MetricSetDefinition setDef =
						server.getUserlevelSetDefinition();
					com.webperformanceinc.datamodel.metrics.IMetricSet metricSet =
						server.getUserlevelMetricSet();

					if (metricSet == null || setDef == null) {
						LOGGER.warning("[transformToServerMetricsUserLevel] Null user-level metric set for server: " + server.getName());
						continue;
					}

					// Split the facade name at the first "@" into server name and host
					String facadeName = server.getName();
					String serverName = facadeName;
					String hostname = facadeName;

					if (facadeName != null && facadeName.contains("@")) {
						// The limit of 2 splits only at the first "@". For example, "web@host@x"
						// gives the name "web" and the host "host@x". Without an "@", name and
						// host are both the full facade name.
						String[] parts = facadeName.split("@", 2);
						serverName = parts[0];   // Part before @
						hostname = parts[1];     // Part after @
					}

					// Create ServerMetricsUserLevelDTO
					ServerMetricsUserLevelDTO serverDTO = new ServerMetricsUserLevelDTO(serverName, hostname);

					// The last column holds the user level; all columns before it are metrics
					int numColumns = setDef.getNumberDefinitions();
					// The last column is taken as the user level, and every earlier column as a
					// metric.
					int userLevelIndex = numColumns - 1;

					// Map metric column names to camelCase keys
					Map<String, Integer> metricIndexMap = new HashMap<>();
					for (int i = 0; i < numColumns - 1; i++) {
						com.webperformanceinc.datamodel.metrics.MetricDefinition colDef = setDef.getDefinition(i);
						String metricName = colDef.getName();

						java.lang.String metricKey = convertMetricNameToKey(metricName);
						// Columns whose names map to the same key overwrite each other here. Only
						// the highest such column index is read.
						metricIndexMap.put(metricKey, i);
					}

					// Group values by metric key AND user level
					// This collects all UserLevelValueDTO items for each metric
					Map<String, List<UserLevelValueDTO>> metricGroups = new HashMap<>();

					int numSamples = metricSet.getNumberSamples();

					for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx++) {
						com.webperformanceinc.datamodel.metrics.ISample sample = metricSet.getSample(sampleIdx);

						// Extract user level from the last column of this sample
						Object userLevelObj = sample.getMetric(userLevelIndex);
						int userLevel = extractUserLevel(userLevelObj);

						// A zero level covers null, unrecognised types, and UserLevel objects with
						// a null value. Rows with it are left out of every metric list.
						if (userLevel == 0) {
							continue; // Skip if no valid user level
						}

						// Extract each metric value for this sample
						for (Map.Entry<String, Integer> entry : metricIndexMap.entrySet()) {
							String metricKey = entry.getKey();
							int metricIndex = entry.getValue();

							Object metricValue = sample.getMetric(metricIndex);
							double value = convertMetricToDouble(metricValue);

							// Create key with "UserLevels" suffix
							// e.g., "cpu" -> "cpuUserLevels", "bandwidthIn" -> "bandwidthInUserLevels"
							String apiKey = metricKey + "UserLevels";

							// Add to the appropriate metric group
							metricGroups.computeIfAbsent(apiKey, k -> new ArrayList<>())
								.add(new UserLevelValueDTO(userLevel, value));
						}
					}

					// Now add all the metric groups to the DTO using addMetric()
					for (Map.Entry<String, List<UserLevelValueDTO>> entry : metricGroups.entrySet()) {
						serverDTO.addMetric(entry.getKey(), entry.getValue());
					}

					// Add to result list
					serverMetricsList.add(serverDTO);

					LOGGER.info(String.format(
						"[transformToServerMetricsUserLevel] Extracted server: name=%s, host=%s, %d metric types, %d user levels",
						serverName, hostname, metricGroups.size(), numSamples));

				} catch (Exception e) {
					LOGGER.warning("[transformToServerMetricsUserLevel] Error processing server: " + e.getMessage());
					e.printStackTrace();
				}
			}

			LOGGER.info(String.format(
				"[transformToServerMetricsUserLevel] Completed for test %s: extracted %d servers with user-level metrics",
				testId, serverMetricsList.size()));

			return serverMetricsList;

		} catch (Exception e) {
			LOGGER.severe("[transformToServerMetricsUserLevel] Error: " + e.getMessage());
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Extract user level value from Object (UserLevel object or Number).
	 */
	private int extractUserLevel(Object userLevelObj) {
		if (userLevelObj == null) {
			return 0;
		}

		// Handle UserLevel object type (may contain null value)
		if (userLevelObj instanceof com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel) {
			com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel userLevel =
				(com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel) userLevelObj;
			Number valueNum = userLevel.getValue();
			// A UserLevel with a null value maps to 0, which callers treat as "no level".
			return (valueNum != null) ? valueNum.intValue() : 0;
		}

		// Handle plain Number type
		if (userLevelObj instanceof Number) {
			return ((Number) userLevelObj).intValue();
		}

		return 0;
	}

	/**
	 * Find ServerMetricAnalysisFacade by metric name.
	 */
	private com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade findServerMetric(
			List<com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade> metrics,
			String metricName) {

		for (com.webperformanceinc.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade metric : metrics) {
			// Names must match exactly, including case. The first match wins, and null is returned
			// when nothing matches.
			if (metric.getMetricDef().getName().equals(metricName)) {
				return metric;
			}
		}
		return null;
	}

	/**
	 * Process a user-level metric set (one row per user level) and add to server map.
	 *
	 * METRIC SET STRUCTURE:
	 * - Each sample represents one user level
	 * - All columns before the last one: one column per server, named after the server
	 * - Last column: User-Level (the user level value for this sample)
	 *
	 * @param metricSet User-level metric set
	 * @param setDef Metric set definition
	 * @param serverMap Map of server name -> ServerMetricsUserLevelDTO to populate
	 * @param metricType metric type, used as prefix of the "UserLevels" key
	 * @param testId Test ID
	 */
	private void processUserLevelMetricSet(
			com.webperformanceinc.datamodel.metrics.IMetricSet metricSet,
			com.webperformanceinc.datamodel.metrics.MetricSetDefinition setDef,
			Map<String, ServerMetricsUserLevelDTO> serverMap,
			String metricType,
			String testId) {

		try {
			// Get number of columns
			int numColumns = setDef.getNumberDefinitions();

			// Get number of samples (rows) - each sample is one user level
			int numSamples = metricSet.getNumberSamples();

			LOGGER.info(String.format(
				"[processUserLevelMetricSet] Processing %s: %d columns, %d samples (user levels)",
				metricType, numColumns, numSamples));

			// Get user level from LAST column (User-Level column)
			int userLevelIndex = numColumns - 1;

			// Extract server names from all columns before the user level column
			// Server names are in the column headers, not in the data
			List<String> serverNames = new ArrayList<>();
			List<Integer> serverColumnIndexes = new ArrayList<>();

			// Here every column before the last is a server, and the header name is used as the
			// server name. The column index is kept in parallel with the name.
			for (int colIdx = 0; colIdx < numColumns - 1; colIdx++) {
				// Get the column definition which contains the server name
				com.webperformanceinc.datamodel.metrics.MetricDefinition colDef = setDef.getDefinition(colIdx);
				String serverName = colDef.getName();

				serverNames.add(serverName);
				serverColumnIndexes.add(colIdx);
			}

			LOGGER.info(String.format(
				"[processUserLevelMetricSet] Found %d servers: %s",
				serverNames.size(), serverNames));

			// Process each sample (each row = one user level)
			List<com.webperformanceinc.datamodel.metrics.ISample> samples = metricSet.getSampleList();

			for (com.webperformanceinc.datamodel.metrics.ISample sample : samples) {
				// Get user level for this sample
				Object userLevelObj = sample.getMetric(userLevelIndex);
				int userLevel = 0;

				if (userLevelObj instanceof com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel) {
					com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel userLevelNum =
						(com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel) userLevelObj;
					userLevel = userLevelNum.getValue().intValue();
				}

				if (userLevel == 0) {
					LOGGER.warning("[processUserLevelMetricSet] Could not extract user level from sample");
					continue;
				}

				// Extract metric values for each server column
				for (int i = 0; i < serverNames.size(); i++) {
					String serverName = serverNames.get(i);
					int columnIndex = serverColumnIndexes.get(i);

					// Get value for this server column
					Object metricValue = sample.getMetric(columnIndex);
					double value = convertMetricToDouble(metricValue);

					// Get or create ServerMetricsUserLevelDTO for this server
					ServerMetricsUserLevelDTO serverMetrics = serverMap.get(serverName);
					if (serverMetrics == null) {
						// The column header holds only one name, so it fills both the server name
						// and the host.
						serverMetrics = new ServerMetricsUserLevelDTO(serverName, serverName);
						serverMap.put(serverName, serverMetrics);
					}

					// Add this value to the appropriate user-level array
					UserLevelValueDTO userLevelValue = new UserLevelValueDTO(userLevel, value);
					// Key is the metricType with a "UserLevels" suffix
					String metricKey = metricType + "UserLevels";
					// The value is appended to the list returned by getMetric. A new list is
					// registered with addMetric first and then filled, so later rows for the same
					// server keep appending to it.
					List<UserLevelValueDTO> userLevelList = serverMetrics.getMetric(metricKey);
					if (userLevelList == null) {
						userLevelList = new ArrayList<>();
						serverMetrics.addMetric(metricKey, userLevelList);
					}
					userLevelList.add(userLevelValue);
				}
			}

		} catch (Exception e) {
			LOGGER.warning("[processUserLevelMetricSet] Error processing " + metricType + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Map server-side metric names to camelCase keys.
	 *
	 * @param metricName Server metric name (e.g., "CPU %", "OS Memory %", "Bandwidth Out", "Steal %")
	 * @return camelCase key (e.g., "cpu", "memory", "network", "steal")
	 */
	private String convertMetricNameToKey(String metricName) {
		if (metricName == null || metricName.trim().isEmpty()) {
			return "unknown";
		}

		// Primary server-side metrics
		switch (metricName) {
			case "CPU %":
				return "cpu";
			case "OS Memory %":
				return "memory";
			case "Bandwidth Out":
				return "network";
			case "Bandwidth In":
				return "bandwidthIn";
			case "Steal %":
				return "steal";
			default:
				// Fallback: camelCase transformation for any unmapped metrics
				// Remove % symbols, rate and unit suffixes
				String cleaned = metricName
					.replace("%", "")
					.replace("/sec", "")
					.replace("/Sec", "")
					.replace("(ms)", "")
					.replace("I/O", "Io")
					.trim();

				// Split by spaces
				String[] words = cleaned.split("\\s+");
				StringBuilder result = new StringBuilder();

				for (int i = 0; i < words.length; i++) {
					String word = words[i].trim();
					// The cleaned string is trimmed, so an empty word only appears when nothing is
					// left. A name such as "%" then gives an empty key.
					if (word.isEmpty()) continue;

					if (i == 0) {
						// First word: lowercase
						result.append(word.substring(0, 1).toLowerCase());
						if (word.length() > 1) result.append(word.substring(1));
					} else {
						// Subsequent words: capitalize first letter
						result.append(word.substring(0, 1).toUpperCase());
						if (word.length() > 1) result.append(word.substring(1));
					}
				}

				return result.toString();
		}
	}

	/**
	 * Extract user-level performance data from a PageStepAnalysisFacade.
	 *
	 * This method extracts raw USER_LEVEL and AVG_DUR metrics from the page's
	 * user-level metric set.
	 * Similar to how cpuUserLevels are extracted for server metrics.
	 *
	 * RAW DATA EXTRACTION:
	 * Accesses the actual metric rows from page.getUserLevelMetricSet() like server metrics do,
	 * not the summary facades which only have peak values.
	 *
	 * @param page PageStepAnalysisFacade containing user-level metric data
	 * @return List of UserLevelDataPoint DTOs (empty list if no data available)
	 */
	private List<UserLevelDataPointDTO> extractUserLevelData(PageStepAnalysisFacade page) {
		List<UserLevelDataPointDTO> dataPoints = new ArrayList<>();

		try {
			// Get the user-level metric set (same approach as server metrics)
			com.webperformanceinc.datamodel.metrics.IMetricSet userLevelMetricSet =
				page.getUserLevelMetricSet();

			if (userLevelMetricSet == null) {
				LOGGER.warning("[extractUserLevelData] No user-level metric set for page: " + page.getName());
				return dataPoints;
			}

			// Get the metric set definition to find column indexes
			com.webperformanceinc.datamodel.metrics.MetricSetDefinition setDef =
				page.getUserLevelMetricSetDefinition();

			if (setDef == null) {
				LOGGER.warning("[extractUserLevelData] No metric set definition for page: " + page.getName());
				return dataPoints;
			}

			// Find USER_LEVEL and AVG_DUR column indexes
			int userLevelIndex = setDef.findDefinitionIndex(
				com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.USER_LEVEL);
			int avgDurIndex = setDef.findDefinitionIndex(
				com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.AVG_DUR);

			if (userLevelIndex < 0 || avgDurIndex < 0) {
				LOGGER.warning(String.format(
					"[extractUserLevelData] Missing metrics for page %s: USER_LEVEL=%d, AVG_DUR=%d",
					page.getName(), userLevelIndex, avgDurIndex));
				return dataPoints;
			}

			// Extract data from each sample (same pattern as server metrics)
			int numSamples = userLevelMetricSet.getNumberSamples();

			for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx++) {
				com.webperformanceinc.datamodel.metrics.ISample sample =
					userLevelMetricSet.getSample(sampleIdx);

				// Extract user level and avg duration from this sample
				Object userLevelObj = sample.getMetric(userLevelIndex);
				Object avgDurObj = sample.getMetric(avgDurIndex);

				if (userLevelObj != null && avgDurObj != null) {
					// The cast assumes the USER_LEVEL column holds UserLevel objects. Any other
					// type throws, and the catch below returns the points collected so far.
					int userLevel = ((com.webperformanceinc.datamodel.metrics.loadtest.analysis.
						usercapacity.UserLevel) userLevelObj).getValue().intValue();

					// Convert milliseconds to seconds
					double avgDurMs = ((Number) avgDurObj).doubleValue();
					// For example, 2,500 ms becomes 2.5 s.
					double avgDurSec = avgDurMs / 1000.0;

					UserLevelDataPointDTO dataPoint = new UserLevelDataPointDTO(userLevel, avgDurSec);
					dataPoints.add(dataPoint);
				} else {
					LOGGER.warning(String.format(
						"[extractUserLevelData] Null metric value in sample %d", sampleIdx));
				}
			}

			LOGGER.info(String.format(
				"[extractUserLevelData] Extracted %d user-level data points for page: %s",
				dataPoints.size(), page.getName()));

		} catch (Exception e) {
			LOGGER.warning("[extractUserLevelData] Error extracting user-level data for page " +
			               page.getName() + ": " + e.getMessage());
			e.printStackTrace();
		}

		return dataPoints;
	}

	/**
	 * Transform LoadtestResult slowest pages data into PagePerformanceDTO format.
	 *
	 * DATA SOURCE:
	 * Uses LoadtestAnalysisFacade.getPeakPageAnalysisByUsers() to retrieve peak page analysis,
	 * which contains the slowest pages across all user levels.
	 *
	 * @param loadtestResult Full LoadtestResult object
	 * @return SlowestPagesResponseDTO with user levels and pages (or null if no analysis or on error)
	 */
	public SlowestPagesResponseDTO transformSlowestPagesData(Object loadtestResult) {
		try {
			LoadtestResult result = (LoadtestResult) loadtestResult;
			LoadtestAnalysisFacade analysisFacade = new LoadtestAnalysisFacade(result);

			// Get peak page analysis by AVG_DUR
			PeakPageAnalysisFacade peakPageAnalysis = analysisFacade.getPeakPageAnalysisByUsers(
				com.webperformanceinc.datamodel.metrics.PredefinedMetricDefinition.AVG_DUR);

			// A missing analysis returns null, while an analysis with no pages returns an empty
			// response. Callers can tell the two apart.
			if (peakPageAnalysis == null) {
				LOGGER.warning("[transformSlowestPagesData] No peak page analysis available");
				return null;
			}

			// Get page list from peak page analysis
			List<PeakPageAnalysisItem> pageItems = peakPageAnalysis.getPageList();

			if (pageItems == null || pageItems.isEmpty()) {
				LOGGER.warning("[transformSlowestPagesData] No pages in peak page analysis");
				return new SlowestPagesResponseDTO(new ArrayList<>(), new ArrayList<>());
			}

			// Transform to PagePerformanceDTO list
			List<PagePerformanceDTO> pages = new ArrayList<>();
			List<Integer> userLevels = null;

			// Loop through each page and extract both summary and user-level data
			for (PeakPageAnalysisItem item : pageItems) {
				PageStepAnalysisFacade page = item.getPage();

				if (page == null) {
					LOGGER.warning("[transformSlowestPagesData] Null page facade in analysis item");
					continue;
				}

				// Extract user-level data from the page's user-level metric set
				// Returns actual measured data when available, empty list otherwise
				List<UserLevelDataPointDTO> userLevelData = extractUserLevelData(page);

				// Use user levels from the first page that has user-level data
				if (userLevels == null && !userLevelData.isEmpty()) {
					userLevels = userLevelData.stream()
						.map(UserLevelDataPointDTO::getUserLevel)
						.collect(java.util.stream.Collectors.toList());
					LOGGER.info("[transformSlowestPagesData] Extracted user levels: " + userLevels);
				}

				PagePerformanceDTO pageDTO = new PagePerformanceDTO();

				// Extract test case from PeakPageAnalysisItem (not from PageStepAnalysisFacade)
				if (item.getTestcase() != null) {
					pageDTO.setTestcase(item.getTestcase().getName());
					LOGGER.info("[transformSlowestPagesData] Setting testcase for page '" + page.getName() + "' to: '" + item.getTestcase().getName() + "'");
				} else {
					pageDTO.setTestcase("Unknown");
					LOGGER.warning("[transformSlowestPagesData] Testcase is null for page '" + page.getName() + "', setting to 'Unknown'");
				}

				pageDTO.setPageName(page.getName());
				pageDTO.setColor(page.getColor());

				// Peak average duration (convert milliseconds to seconds)
				pageDTO.setPeakAvgDur(page.getPeakAvgDurationValue() / 1000.0);

				// Peak users
				pageDTO.setPeakUsers(page.getUsersValueAtPeakAvgDuration());

				// Peak time in milliseconds, formatted as HH:mm:ss
				long peakTimeMs = page.getTimeValueAtPeakAvgDuration();

				// Convert to HH:mm:ss format
				long totalSeconds = peakTimeMs / 1000;
				long hours = totalSeconds / 3600;
				long minutes = (totalSeconds % 3600) / 60;
				long seconds = totalSeconds % 60;
				String formattedTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
				pageDTO.setPeakTime(formattedTime);

				// Baseline duration (convert milliseconds to seconds)
				pageDTO.setBaseDur(page.getBaselineDurationValue() / 1000.0);

				// Set raw user-level data points (same pattern as cpuUserLevels, memoryUserLevels, etc.)
				pageDTO.setUserLevelData(userLevelData);

				// URL when the page is a PageAnalysisFacade
				if ((Object) page instanceof PageAnalysisFacade) {
					pageDTO.setUrl(((PageAnalysisFacade) (Object) page).getUrl());
				} else {
					pageDTO.setUrl(null);
				}

				pages.add(pageDTO);
			}

			// If no user levels were extracted, use empty list
			if (userLevels == null) {
				userLevels = new ArrayList<>();
			}

			LOGGER.info(String.format(
				"[transformSlowestPagesData] Transformed %d pages with %d user levels",
				pages.size(), userLevels.size()));

			// Return response DTO with user levels and pages
			return new SlowestPagesResponseDTO(userLevels, pages);

		} catch (Exception e) {
			LOGGER.warning("[transformSlowestPagesData] Error transforming slowest pages data: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
