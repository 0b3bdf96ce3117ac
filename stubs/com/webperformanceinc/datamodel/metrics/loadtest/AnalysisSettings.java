/* Stand-in for the outside load-test data model: the analysis settings of a result. */
package com.webperformanceinc.datamodel.metrics.loadtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a result is analysed: by users and/or by time, whether user analysis ignores the
 * rampdown, and the error exclusion rules. A rule is a piece of text: an error whose
 * description contains it is excluded. A new instance analyses by users and by time, keeps the
 * rampdown and has no rules.
 */
public class AnalysisSettings {

    private boolean analyzeByUsers = true;
    private boolean analyzeByTime = true;
    private boolean ignoreRampdownInUserAnalysis;
    private final List<String> errorExclusionRules = new ArrayList<>();

    /** Creates settings with the defaults above. */
    public AnalysisSettings() {
    }

    /** True when results are analysed by user level. */
    public boolean isAnalyzeByUsersEnabled() {
        return analyzeByUsers;
    }

    /** Sets whether results are analysed by user level. */
    public void setAnalyzeByUsersEnabled(boolean enabled) {
        this.analyzeByUsers = enabled;
    }

    /** True when results are analysed over time. */
    public boolean isAnalyzeByTimeEnabled() {
        return analyzeByTime;
    }

    /** Sets whether results are analysed over time. */
    public void setAnalyzeByTimeEnabled(boolean enabled) {
        this.analyzeByTime = enabled;
    }

    /** True when user-level analysis leaves out plateaus that reach into the rampdown. */
    public boolean isIgnoreRampdownInUserAnalysisEnabled() {
        return ignoreRampdownInUserAnalysis;
    }

    /** Sets whether user-level analysis leaves out plateaus that reach into the rampdown. */
    public void setIgnoreRampdownInUserAnalysisEnabled(boolean enabled) {
        this.ignoreRampdownInUserAnalysis = enabled;
    }

    /** Adds an exclusion rule: errors whose description contains this text are excluded. */
    public void addErrorExclusionRule(String descriptionPart) {
        errorExclusionRules.add(descriptionPart);
    }

    /** The exclusion rules in the order added (read only). */
    public List<String> getErrorExclusionRules() {
        return Collections.unmodifiableList(errorExclusionRules);
    }

    /** True when a rule excludes this error: its description contains a rule's text. */
    public boolean excludes(com.webperfcenter.util.Error error) {
        String description = error.getDescription();
        if (description == null) {
            return false;
        }
        for (String rule : errorExclusionRules) {
            if (description.contains(rule)) {
                return true;
            }
        }
        return false;
    }
}
