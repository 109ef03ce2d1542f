/*
 * One document a learn job reads: inline from the request body or mapped from a source index hit.
 * It carries its text (or base64 content with a mime type) and any facts and observations it
 * already holds, as plain maps. Dates are kept as ISO days (YYYY-MM-DD); dateOf normalises what
 * callers give (a day, an ISO date-time, a mail date or epoch milliseconds).
 */
package io.skylite.memory.learn;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** A document to learn from; {@code date} is an ISO day or null (undated). */
public record LearnDocument(String id, String title, String from, String date, String text, String mimeType,
                            String contentBase64, List<Map<String, Object>> facts,
                            List<Map<String, Object>> observations) implements Writeable {

    public LearnDocument {
        facts = facts == null ? List.of() : List.copyOf(facts);
        observations = observations == null ? List.of() : List.copyOf(observations);
    }

    @SuppressWarnings("unchecked")
    public LearnDocument(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            (List<Map<String, Object>>) in.readGenericValue(), (List<Map<String, Object>>) in.readGenericValue());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        out.writeOptionalString(title);
        out.writeOptionalString(from);
        out.writeOptionalString(date);
        out.writeOptionalString(text);
        out.writeOptionalString(mimeType);
        out.writeOptionalString(contentBase64);
        out.writeGenericValue(facts);
        out.writeGenericValue(observations);
    }

    /** The given id, or one derived from the content, so an unnamed document keeps its id across runs. */
    public String effectiveId() {
        return id != null ? id : "doc-" + fingerprint().substring(0, 16);
    }

    /** A hash of everything the document carries; it changes whenever the document does. */
    String fingerprint() {
        return sha256(String.join("\u0000", String.valueOf(id), String.valueOf(title), String.valueOf(from),
            String.valueOf(date), String.valueOf(text), String.valueOf(mimeType), String.valueOf(contentBase64),
            String.valueOf(facts), String.valueOf(observations)));
    }

    /**
     * The ISO day a value speaks for: "2025-03-04", an ISO date-time (its own local day), a mail
     * date (RFC 1123) or epoch milliseconds (UTC); null when absent or not a date.
     */
    public static String dateOf(Object value) {
        if (value instanceof Number n) {
            return LocalDate.ofInstant(Instant.ofEpochMilli(n.longValue()), ZoneOffset.UTC).toString();
        }
        if (value instanceof String s && s.isBlank() == false) {
            final String v = s.trim();
            try {
                return LocalDate.parse(v).toString();
            } catch (DateTimeParseException ignored) {
                // not a plain day; try the date-time forms below
            }
            try {
                return OffsetDateTime.parse(v).toLocalDate().toString();
            } catch (DateTimeParseException ignored) {
                // no offset
            }
            try {
                return LocalDateTime.parse(v).toLocalDate().toString();
            } catch (DateTimeParseException ignored) {
                // not a local date-time
            }
            try {
                return ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toLocalDate().toString();
            } catch (DateTimeParseException ignored) {
                // not a mail date
            }
        }
        return null;
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
