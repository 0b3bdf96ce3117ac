/* Stand-in for the outside load-test data model: the load profile a test ran with. */
package com.webperfcenter.trainer.model;

/**
 * The load profile a test ran with.
 */
public class LoadProfile {

    private final String name;
    private final int estimatedMaxUsers;
    private final long totalDuration;
    private final int samplePeriod;

    /**
     * @param name              profile name
     * @param estimatedMaxUsers most users the profile plans
     * @param totalDuration     planned test duration, ms
     * @param samplePeriod      time between metric samples, ms
     */
    public LoadProfile(String name, int estimatedMaxUsers, long totalDuration, int samplePeriod) {
        this.name = name;
        this.estimatedMaxUsers = estimatedMaxUsers;
        this.totalDuration = totalDuration;
        this.samplePeriod = samplePeriod;
    }

    /** Profile name. */
    public String getName() {
        return name;
    }

    /** Most users the profile plans. */
    public int getEstimatedMaxUsers() {
        return estimatedMaxUsers;
    }

    /** Planned test duration, ms. */
    public long getTotalDuration() {
        return totalDuration;
    }

    /** Time between metric samples, ms. */
    public int getSamplePeriod() {
        return samplePeriod;
    }
}
