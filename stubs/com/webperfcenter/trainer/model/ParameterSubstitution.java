/* Stand-in for the outside load-test data model: one parameter substituted during playback. */
package com.webperfcenter.trainer.model;

/**
 * One parameter whose recorded value was replaced by another during playback.
 */
public class ParameterSubstitution {

    private final String name;
    private final String recordedValue;
    private final String substitutedValue;

    /**
     * @param name             parameter name
     * @param recordedValue    value in the recording
     * @param substitutedValue value sent during playback
     */
    public ParameterSubstitution(String name, String recordedValue, String substitutedValue) {
        this.name = name;
        this.recordedValue = recordedValue;
        this.substitutedValue = substitutedValue;
    }

    /** Parameter name. */
    public String getName() {
        return name;
    }

    /** Value in the recording. */
    public String getRecordedValue() {
        return recordedValue;
    }

    /** Value sent during playback. */
    public String getSubstitutedValue() {
        return substitutedValue;
    }
}
