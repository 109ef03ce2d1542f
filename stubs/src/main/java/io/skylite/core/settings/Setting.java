/* Stand-in for the host engine's Setting: a typed, validated setting with a default, read from Settings. */
package io.skylite.core.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.skylite.common.unit.TimeValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/** A setting: its key, raw default, parser (which validates) and properties. */
public class Setting<T> {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Where a setting lives and whether it may change at run time. */
    public enum Property { NodeScope, Dynamic }

    /** Checks a parsed value; throws {@link IllegalArgumentException} to reject it. */
    @FunctionalInterface
    public interface Validator<T> {
        void validate(T value);
    }

    private final String key;
    private final String defaultValue;
    private final Function<String, T> parser;
    private final EnumSet<Property> properties = EnumSet.noneOf(Property.class);

    /** A setting whose raw {@code defaultValue} and set values go through {@code parser}. */
    public Setting(String key, String defaultValue, Function<String, T> parser, Property... properties) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.parser = parser;
        this.properties.addAll(List.of(properties));
    }

    public String getKey() {
        return key;
    }

    public boolean isDynamic() {
        return properties.contains(Property.Dynamic);
    }

    /** True for settings whose value is secret (not in the plain settings). */
    public boolean isSecure() {
        return false;
    }

    /** Whether {@code key} names this setting. */
    public boolean match(String key) {
        return this.key.equals(key);
    }

    /** The raw value in {@code settings}, else the raw default. */
    public String getRaw(Settings settings) {
        return settings.get(key, defaultValue);
    }

    /** The parsed value in {@code settings}, else the default. */
    public T get(Settings settings) {
        return parse(getRaw(settings));
    }

    /** Parses and validates a raw value; a bad one is an {@link IllegalArgumentException} naming the setting. */
    public T parse(String raw) {
        try {
            return parser.apply(raw);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Failed to parse value [" + raw + "] for setting [" + key + "]", e);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Failed to parse value [" + raw + "] for setting [" + key + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return key;
    }

    // ---- factories ----

    public static Setting<String> simpleString(String key, Property... properties) {
        return new Setting<>(key, "", Function.identity(), properties);
    }

    public static Setting<String> simpleString(String key, String defaultValue, Property... properties) {
        return new Setting<>(key, defaultValue, Function.identity(), properties);
    }

    public static Setting<String> simpleString(String key, Validator<String> validator, Property... properties) {
        return new Setting<>(key, "", s -> {
            validator.validate(s);
            return s;
        }, properties);
    }

    public static Setting<Integer> intSetting(String key, int defaultValue, Property... properties) {
        return intSetting(key, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, properties);
    }

    public static Setting<Integer> intSetting(String key, int defaultValue, int minValue, Property... properties) {
        return intSetting(key, defaultValue, minValue, Integer.MAX_VALUE, properties);
    }

    public static Setting<Integer> intSetting(String key, int defaultValue, int minValue, int maxValue, Property... properties) {
        return new Setting<>(key, Integer.toString(defaultValue),
            s -> bounded(key, s, Integer.parseInt(s.trim()), minValue, maxValue), properties);
    }

    public static Setting<Long> longSetting(String key, long defaultValue, long minValue, Property... properties) {
        return new Setting<>(key, Long.toString(defaultValue),
            s -> bounded(key, s, Long.parseLong(s.trim()), minValue, Long.MAX_VALUE), properties);
    }

    public static Setting<Float> floatSetting(String key, float defaultValue, float minValue, float maxValue, Property... properties) {
        return new Setting<>(key, Float.toString(defaultValue),
            s -> bounded(key, s, Float.parseFloat(s.trim()), minValue, maxValue), properties);
    }

    public static Setting<Double> doubleSetting(String key, double defaultValue, double minValue, Property... properties) {
        return doubleSetting(key, defaultValue, minValue, Double.MAX_VALUE, properties);
    }

    public static Setting<Double> doubleSetting(String key, double defaultValue, double minValue, double maxValue,
                                                Property... properties) {
        return new Setting<>(key, Double.toString(defaultValue),
            s -> bounded(key, s, Double.parseDouble(s.trim()), minValue, maxValue), properties);
    }

    /** Accepts exactly "true" or "false". */
    public static Setting<Boolean> boolSetting(String key, boolean defaultValue, Property... properties) {
        return new Setting<>(key, Boolean.toString(defaultValue), s -> {
            if ("true".equals(s)) return true;
            if ("false".equals(s)) return false;
            throw new IllegalArgumentException("Failed to parse value [" + s + "] as only [true] or [false] are allowed for setting ["
                + key + "]");
        }, properties);
    }

    public static Setting<TimeValue> timeSetting(String key, TimeValue defaultValue, TimeValue minValue, Property... properties) {
        return new Setting<>(key, defaultValue.toString(), s -> {
            TimeValue v = TimeValue.parseTimeValue(s, key);
            if (v.compareTo(minValue) < 0) {
                throw new IllegalArgumentException("failed to parse value [" + s + "] for setting [" + key + "], must be >= ["
                    + minValue + "]");
            }
            return v;
        }, properties);
    }

    /** A list, given as a JSON array or a comma-separated string; each element goes through {@code parser}. */
    public static <T> Setting<List<T>> listSetting(String key, List<String> defaultValue, Function<String, T> parser,
                                                   Property... properties) {
        return new Setting<>(key, toJson(defaultValue), s -> {
            List<T> out = new ArrayList<>();
            for (String element : splitList(s)) out.add(parser.apply(element));
            return List.copyOf(out);
        }, properties);
    }

    /** Settings {@code <prefix><namespace>.<suffix>}, each built by {@code delegate} from its full key. */
    public static <T> AffixSetting<T> affixKeySetting(String prefix, String suffix, Function<String, Setting<T>> delegate) {
        return new AffixSetting<>(prefix, suffix, delegate);
    }

    private static <N extends Comparable<N>> N bounded(String key, String raw, N value, N min, N max) {
        if (value.compareTo(min) < 0) {
            throw new IllegalArgumentException("Failed to parse value [" + raw + "] for setting [" + key + "] must be >= " + min);
        }
        if (value.compareTo(max) > 0) {
            throw new IllegalArgumentException("Failed to parse value [" + raw + "] for setting [" + key + "] must be <= " + max);
        }
        return value;
    }

    private static String toJson(List<String> list) {
        try {
            return JSON.writeValueAsString(list);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<String> splitList(String s) {
        String t = s.trim();
        List<String> out = new ArrayList<>();
        if (t.startsWith("[")) {
            try {
                for (Object o : JSON.readValue(t, List.class)) out.add(String.valueOf(o));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Failed to parse list value [" + s + "]: " + e.getOriginalMessage());
            }
            return out;
        }
        for (String part : t.split(",")) {
            if (!part.isBlank()) out.add(part.trim());
        }
        return out;
    }

    /** A family of settings {@code <prefix><namespace>.<suffix>}, e.g. one per org. */
    public static final class AffixSetting<T> extends Setting<T> {
        private final String prefix;
        private final String suffix;
        private final Function<String, Setting<T>> delegate;

        AffixSetting(String prefix, String suffix, Function<String, Setting<T>> delegate) {
            super(prefix + "*." + suffix, null, s -> {
                throw new UnsupportedOperationException("an affix setting has no value of its own");
            });
            this.prefix = prefix;
            this.suffix = suffix;
            this.delegate = delegate;
        }

        @Override
        public boolean isDynamic() {
            return delegate.apply(prefix + "_na_." + suffix).isDynamic();
        }

        /** Whether {@code key} is {@code <prefix><namespace>.<suffix>} with a namespace free of dots. */
        @Override
        public boolean match(String key) {
            return namespace(key) != null;
        }

        /** The namespaces that have a key in {@code settings}, sorted. */
        public Set<String> getNamespaces(Settings settings) {
            Set<String> out = new TreeSet<>();
            for (String key : settings.keySet()) {
                String ns = namespace(key);
                if (ns != null) out.add(ns);
            }
            return out;
        }

        /** The setting of one namespace; it gives its default when unset. */
        public Setting<T> getConcreteSettingForNamespace(String namespace) {
            return delegate.apply(prefix + namespace + "." + suffix);
        }

        /** The setting of a full key this affix matches. */
        public Setting<T> getConcreteSetting(String key) {
            if (!match(key)) throw new IllegalArgumentException("key [" + key + "] does not match [" + getKey() + "]");
            return delegate.apply(key);
        }

        private String namespace(String key) {
            String tail = "." + suffix;
            if (!key.startsWith(prefix) || !key.endsWith(tail) || key.length() <= prefix.length() + tail.length()) return null;
            String ns = key.substring(prefix.length(), key.length() - tail.length());
            return ns.isEmpty() || ns.contains(".") ? null : ns;
        }
    }
}
