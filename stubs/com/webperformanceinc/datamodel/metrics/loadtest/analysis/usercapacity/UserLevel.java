/* Stand-in for the outside load-test data model: a user level, single or a range. */
package com.webperformanceinc.datamodel.metrics.loadtest.analysis.usercapacity;

/**
 * A user level: a single user count, or a range of user counts with a representative value.
 */
public class UserLevel {

    private final int minimum;
    private final int value;
    private final int maximum;

    /**
     * Creates a single level: minimum, value and maximum are all {@code value}.
     *
     * @param value the user count
     */
    public UserLevel(int value) {
        this(value, value, value);
    }

    /**
     * Creates a range level.
     *
     * @param minimum the least user count in the level
     * @param value the representative user count
     * @param maximum the greatest user count in the level
     */
    public UserLevel(int minimum, int value, int maximum) {
        this.minimum = minimum;
        this.value = value;
        this.maximum = maximum;
    }

    /**
     * @return the representative user count
     */
    public Integer getValue() {
        return value;
    }

    /**
     * @return true when minimum and maximum differ
     */
    public boolean isRange() {
        return minimum != maximum;
    }

    /**
     * @return the least user count in the level
     */
    public int getMinimum() {
        return minimum;
    }

    /**
     * @return the greatest user count in the level
     */
    public int getMaximum() {
        return maximum;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserLevel)) {
            return false;
        }
        UserLevel level = (UserLevel) other;
        return minimum == level.minimum && value == level.value && maximum == level.maximum;
    }

    @Override
    public int hashCode() {
        return (minimum * 31 + value) * 31 + maximum;
    }

    @Override
    public String toString() {
        return isRange() ? value + " (" + minimum + "-" + maximum + ")" : String.valueOf(value);
    }
}
