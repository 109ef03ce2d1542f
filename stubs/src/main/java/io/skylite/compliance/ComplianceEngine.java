/*
 * Stand-in for the compliance library's engine: finds the policy's masked types in a text and
 * replaces each finding's whole span with [TYPE]. Overlapping findings: the leftmost wins, then the
 * longest, then the later type. A text with no finding comes back as the same string.
 */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Scans and redacts text; stateless and thread-safe. */
public final class ComplianceEngine {

    /** The outcome of a scan. */
    public record ScanResult(String text) {}

    /** Masks every finding of the types {@code policy} masks. */
    public ScanResult scan(String text, CompliancePolicy policy) {
        List<Match> found = new ArrayList<>();
        for (Detector d : policy.maskDetectors()) {
            found.addAll(d.detect(text));
        }
        if (found.isEmpty()) {
            return new ScanResult(text);
        }
        found.sort(Comparator.comparingInt(Match::start)
            .thenComparing(Comparator.comparingInt((Match m) -> m.end() - m.start()).reversed())
            .thenComparing(Comparator.comparing(Match::type).reversed()));
        StringBuilder out = new StringBuilder(text.length());
        int pos = 0;
        for (Match m : found) {
            if (m.start() >= pos) {
                out.append(text, pos, m.start()).append('[').append(m.type().name()).append(']');
                pos = m.end();
            }
        }
        return new ScanResult(out.append(text, pos, text.length()).toString());
    }
}
