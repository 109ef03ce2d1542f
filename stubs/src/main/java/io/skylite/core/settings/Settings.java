/* Stand-in for the host engine's Settings: an immutable map of flat dotted keys to string values, plus secure values. */
package io.skylite.core.settings;

import io.skylite.common.SecureString;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Flat {@code key -> value} settings; secure values are kept apart and read only through {@link SecureSetting}. */
public final class Settings {
    public static final Settings EMPTY = new Settings(Map.of(), Map.of());

    private final Map<String, String> values;
    private final Map<String, String> secure;

    private Settings(Map<String, String> values, Map<String, String> secure) {
        this.values = Collections.unmodifiableMap(new TreeMap<>(values));
        this.secure = Collections.unmodifiableMap(new TreeMap<>(secure));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The value of {@code key}, or null. */
    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        String v = values.get(key);
        return v == null ? defaultValue : v;
    }

    /** The (non-secure) keys. */
    public Set<String> keySet() {
        return values.keySet();
    }

    /** A fresh copy of the secure value of {@code key}, or null. */
    public SecureString getSecure(String key) {
        String v = secure.get(key);
        return v == null ? null : new SecureString(v.toCharArray());
    }

    /** The non-secure values, e.g. {@code {a.b=1}}. */
    @Override
    public String toString() {
        return values.toString();
    }

    /** Builds {@link Settings}; a later put of a key overrides an earlier one. */
    public static final class Builder {
        private final Map<String, String> values = new TreeMap<>();
        private final Map<String, String> secure = new TreeMap<>();

        private Builder() {}

        /** Copies all values, secure ones included. */
        public Builder put(Settings settings) {
            return put(settings, true);
        }

        /** Copies the values; the secure ones only when {@code copySecure}. */
        public Builder put(Settings settings, boolean copySecure) {
            values.putAll(settings.values);
            if (copySecure) secure.putAll(settings.secure);
            return this;
        }

        /** Sets {@code key}; a null value removes it. */
        public Builder put(String key, String value) {
            if (value == null) values.remove(key); else values.put(key, value);
            return this;
        }

        public Builder put(String key, int value) {
            return put(key, Integer.toString(value));
        }

        public Builder put(String key, boolean value) {
            return put(key, Boolean.toString(value));
        }

        /** Sets a secure value (read through {@link SecureSetting}). */
        public Builder putSecure(String key, String value) {
            secure.put(key, value);
            return this;
        }

        public Builder remove(String key) {
            values.remove(key);
            return this;
        }

        public Settings build() {
            return new Settings(values, secure);
        }
    }
}
