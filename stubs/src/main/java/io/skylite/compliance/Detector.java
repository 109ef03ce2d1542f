/* Stand-in for the compliance library's detector: finds one entity type in a text. */
package io.skylite.compliance;

import java.util.List;

/** Finds the spans of one {@link EntityType}. */
public interface Detector {

    /** The type this detector finds. */
    EntityType type();

    /** The findings in {@code text}, left to right, not overlapping; empty when none. */
    List<Match> detect(String text);
}
