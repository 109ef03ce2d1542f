/*
 * Keeps one mutable decay half-life that recall requests read when they build their fusion config;
 * set changes it for later calls only.
 */
package io.obronor.memory.service;

import io.skylite.memory.recall.FusionConfig;

/**
 * Holds the recall decay half-life so it can be changed at runtime and read per request.
 * Thread safety: the holder is consulted per recall call; volatile gives in-flight
 * requests the old or the new half-life whole, never a torn value.
 */
public final class RecallDecayHolder {

    private volatile double halfLifeDays;

    /** @param halfLifeDays the initial half-life in days. */
    public RecallDecayHolder(final double halfLifeDays) {
        this.halfLifeDays = halfLifeDays;
    }

    /** @return the current decay half-life in days. */
    public double get() {
        return halfLifeDays;
    }

    /** @param halfLifeDays the new half-life in days (applied to subsequent recalls). */
    public void set(final double halfLifeDays) {
        this.halfLifeDays = halfLifeDays;
    }

    /**
     * The recall fusion config: the caller's explicit override when present, else the
     * holder's current half-life.
     *
     * @param requested the per-request override, or null.
     * @return the fusion config with the effective decay half-life.
     */
    public FusionConfig fusionFor(final Double requested) {
        // Example: fusionFor(null) uses the held half-life; fusionFor(7.0) uses 7.0 regardless of
        // the holder. Every other fusion setting always comes from FusionConfig.defaults().
        return FusionConfig.defaults()
            .withDecayHalfLifeDays(requested != null ? requested : halfLifeDays);
    }
}
