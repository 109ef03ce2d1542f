/*
 * How recall fuses its vector and keyword rankings and decays older memories.
 */
package io.skylite.memory.recall;

/**
 * Reciprocal-rank fusion settings: a hit at rank r (from 1) in a list adds {@code weight / (rrfK + r)};
 * each side fetches {@code k * candidateMultiplier} candidates; the fused score is then multiplied by
 * {@code 0.5^(ageDays / decayHalfLifeDays)} (0 turns decay off).
 */
public record FusionConfig(int rrfK, double vectorWeight, double lexicalWeight, int candidateMultiplier,
                           double decayHalfLifeDays) {

    /** rrfK 60, equal weights, 4 candidates per result, a 30-day half-life. */
    public static FusionConfig defaults() {
        return new FusionConfig(60, 1.0, 1.0, 4, 30.0);
    }

    /** This config with another half-life in days (0 or less: no decay). */
    public FusionConfig withDecayHalfLifeDays(double days) {
        return new FusionConfig(rrfK, vectorWeight, lexicalWeight, candidateMultiplier, days);
    }
}
