package com.aldelio.setmatch;

/**
 * One internal counter of a {@link RuleDB}, as returned by {@link RuleDB#pollMetrics}.
 */
public final class Metric {

    private final String name;
    private final double value;

    /** Create a metric; called by RuleDB and by native code. */
    public Metric(String name, double value) {
        this.name = name;
        this.value = value;
    }

    /** Returns the name of the counter. */
    public String getName() {
        return name;
    }

    /** Returns the value of the counter when it was polled. */
    public double getValue() {
        return value;
    }
}
