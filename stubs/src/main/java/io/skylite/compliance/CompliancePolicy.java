/* Stand-in for the compliance library's policy: which entity types are redacted, and how. */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** An immutable entity-type to redaction-mode map, with the detectors it needs. */
public final class CompliancePolicy {
    private final List<Detector> detectors;

    private CompliancePolicy(Map<EntityType, RedactionMode> modes) {
        List<Detector> masked = new ArrayList<>();
        for (Detector d : Detectors.forTypes(modes.keySet())) {
            if (modes.get(d.type()) == RedactionMode.MASK) {
                masked.add(d);
            }
        }
        this.detectors = List.copyOf(masked);
    }

    /** A builder preset with {@code profile}'s modes. */
    public static Builder forProfile(ComplianceProfile profile) {
        return new Builder(profile.preset());
    }

    /** The detectors of the masked types, in enum order. */
    List<Detector> maskDetectors() {
        return detectors;
    }

    /** Builds a policy from a profile preset plus per-type overrides. */
    public static final class Builder {
        private final Map<EntityType, RedactionMode> modes;

        private Builder(Map<EntityType, RedactionMode> preset) {
            this.modes = new EnumMap<>(EntityType.class);
            this.modes.putAll(preset);
        }

        /** Sets the mode of one type. */
        public Builder mode(EntityType type, RedactionMode mode) {
            modes.put(type, mode);
            return this;
        }

        public CompliancePolicy build() {
            return new CompliancePolicy(modes);
        }
    }
}
