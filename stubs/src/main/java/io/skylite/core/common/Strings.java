/* Stand-in for the host engine's Strings helpers: JSON text to objects through Jackson. */
package io.skylite.core.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** String helpers. */
public final class Strings {
    private static final ObjectMapper JSON = new ObjectMapper();

    private Strings() {}

    /** Parses {@code json} into a {@code type} (e.g. {@code Map.class}); invalid JSON is an {@link IllegalArgumentException}. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return JSON.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("failed to parse JSON: " + e.getOriginalMessage(), e);
        }
    }
}
