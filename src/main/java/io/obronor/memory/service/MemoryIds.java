/*
 * Derives record ids by hashing the scope key and the content (plus the fact type for distilled
 * facts) with SHA-256, keeping the first 128 bits as 32 hex characters behind an m- or s- prefix.
 * Equal inputs always give equal ids, so repeated writes address one document. legacyLongTermId
 * computes the older String.hashCode form for the same inputs.
 */
package io.obronor.memory.service;

import io.skylite.memory.model.MemoryScope;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Content-derived memory identity.
 *
 * <p>Long-term writes address their record by a DETERMINISTIC id derived from
 * {@code (scope key, content)} rather than a random one, so storing the same memory twice targets
 * the same id.
 */
public final class MemoryIds {

    /** Hex-char width of the digest suffix — 128 bits. */
    static final int DIGEST_HEX_CHARS = 32;

    /**
     * No instances; every member is static.
     */
    private MemoryIds() {}

    /** The deterministic id of a direct caller-written memory: {@code "m-" + digest(scope, content)}. */
    public static String longTermId(MemoryScope scope, String content) {
        // Scope key and content are joined by a single space before hashing, and the id is m-
        // followed by 32 hex characters.
        return "m-" + digest128(scope.key() + " " + content);
    }

    /**
     * The deterministic id of a DISTILLED fact: {@code "m-" + digest(scope, factType, factText)}.
     *
     * <p>The same fact extracted from two different sessions in one scope maps to the SAME id. The
     * {@code factType} rides in the digest so the same surface text under two fact types does not
     * collide.
     */
    public static String distilledId(MemoryScope scope, String factType, String fact) {
        return "m-" + digest128(scope.key() + " " + factType + " " + fact);
    }

    /**
     * The deterministic id of a consolidation summary: {@code "s-" + digest(scope, summaryText)}.
     * Identical summary text yields the identical id. The {@code s-} prefix keeps summary ids
     * disjoint from {@code m-} memory ids.
     */
    public static String summaryId(MemoryScope scope, String summaryText) {
        return "s-" + digest128(scope.key() + " " + summaryText);
    }

    /**
     * The older hash-code based id ({@code "m-" + Integer.toHexString((scope + " " +
     * content).hashCode())}), kept so memories written under that scheme can still be addressed.
     */
    public static String legacyLongTermId(MemoryScope scope, String content) {
        // String.hashCode is 32 bits and toHexString drops leading zeros, so these ids carry at
        // most 8 hex characters after m-, and possibly fewer.
        return "m-" + Integer.toHexString((scope.key() + " " + content).hashCode());
    }

    /**
     * SHA-256 truncated to 128 bits of hex. This is an identity for dedup, not a security boundary;
     * an accidental id clash would make two DISTINCT memories share an id.
     */
    private static String digest128(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            // Formats only the first 16 bytes (32 / 2) of the 32-byte digest, giving exactly 32
            // hex characters.
            return HexFormat.of().formatHex(hash, 0, DIGEST_HEX_CHARS / 2);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
