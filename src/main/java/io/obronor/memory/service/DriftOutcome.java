package io.obronor.memory.service;

import io.skylite.memory.drift.DriftSignal;

import java.util.List;

/**
 * A conversation drift signal plus the texts of the anchors it named, so a host can re-anchor the
 * model without re-fetching the conversation state.
 */
public record DriftOutcome(DriftSignal signal, List<String> correctiveTexts) {

    /** Neutral outcome: on-track, nothing to correct. */
    public static DriftOutcome neutral() {
        // Corrective texts are empty rather than null, so hosts can treat a neutral outcome like
        // any other.
        return new DriftOutcome(DriftSignal.onTrack(), List.of());
    }
}
