/*
 * Provenance of curated memories: short keys of the incoming facts a memory reflects, kept in its
 * "evidence" tag.
 */
package io.skylite.memory.curate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;

/**
 * An evidence key is the first 12 hex digits of the SHA-256 of a fact's comparison key, so the same fact read
 * again (e.g. a re-read learn window) is known to be reflected even after it was merged into a wider memory.
 * The tag value is the sorted keys joined by commas.
 */
public final class Evidence {

    /** The tag that holds a memory's evidence. */
    public static final String TAG = "evidence";

    private Evidence() {}

    /** The evidence key of a fact text. */
    public static String keyOf(String text) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(FactText.key(text).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(h, 0, 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The keys in a tag value; empty for null or blank. */
    public static Set<String> parse(String tag) {
        Set<String> out = new TreeSet<>();
        if (tag != null) {
            for (String k : tag.split(",")) {
                if (!k.isBlank()) {
                    out.add(k.trim());
                }
            }
        }
        return out;
    }

    /** The tag value for the union of both sets, or null when both are empty. */
    public static String join(Set<String> existing, Set<String> added) {
        Set<String> all = new TreeSet<>();
        if (existing != null) {
            all.addAll(existing);
        }
        if (added != null) {
            all.addAll(added);
        }
        return all.isEmpty() ? null : String.join(",", all);
    }
}
