/* Stand-in for the compliance library's profiles: named presets of entity types to redact. */
package io.skylite.compliance;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/** A named redaction preset; the wire form is the lower-case name. */
public enum ComplianceProfile {
    /** Redacts nothing. */
    NONE,
    /** Masks every entity type. */
    FEDRAMP;

    /** The lower-case name used in settings. */
    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses a wire name (trimmed, any case); null or blank is NONE, anything unknown an IllegalArgumentException. */
    public static ComplianceProfile fromWire(String value) {
        if (value == null || value.isBlank()) {
            return NONE;
        }
        for (ComplianceProfile p : values()) {
            if (p.toWire().equals(value.trim().toLowerCase(Locale.ROOT))) {
                return p;
            }
        }
        throw new IllegalArgumentException("unknown compliance profile [" + value + "]; expected [none] or [fedramp]");
    }

    Map<EntityType, RedactionMode> preset() {
        Map<EntityType, RedactionMode> modes = new EnumMap<>(EntityType.class);
        if (this == FEDRAMP) {
            for (EntityType t : EntityType.values()) {
                modes.put(t, RedactionMode.MASK);
            }
        }
        return modes;
    }
}
