/* Stand-in for the compliance library's redaction modes. */
package io.skylite.compliance;

/** What a policy does with a finding. */
public enum RedactionMode {
    /** Replace the whole span with {@code [TYPE]}. */
    MASK
}
