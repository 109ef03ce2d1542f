/* Stand-in for the host engine's ClusterSettings: the registered node/cluster settings, their current values and update consumers. */
package io.skylite.core.settings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Knows every registered setting; validates updates, holds the last applied settings (node, then persistent, then
 * transient) and, on {@link #applySettings}, hands changed values to the update consumers in registration order.
 */
public class ClusterSettings {
    private static final Logger logger = LogManager.getLogger(ClusterSettings.class);

    private final List<Setting<?>> registered;
    private final List<Updater> updaters = new ArrayList<>();
    private volatile Settings lastApplied;

    /** An update consumer and what it watches. */
    private interface Updater {
        /** Runs the consumer if its input changed between {@code previous} and {@code current}. */
        void apply(Settings previous, Settings current);
    }

    public ClusterSettings(Settings nodeSettings, Collection<? extends Setting<?>> settings) {
        this.registered = List.copyOf(settings);
        this.lastApplied = Settings.builder().put(nodeSettings, false).build();
    }

    /** The registered setting that {@code key} names (directly or through an affix), or null. */
    public Setting<?> setting(String key) {
        for (Setting<?> s : registered) {
            if (s.match(key)) {
                return s instanceof Setting.AffixSetting<?> affix ? affix.getConcreteSetting(key) : s;
            }
        }
        return null;
    }

    /**
     * Checks one key of an update: it must be registered, not secure and dynamic, and a non-null value must parse.
     * Throws {@link IllegalArgumentException} otherwise.
     */
    public void validate(String key, String value) {
        Setting<?> s = setting(key);
        if (s == null) throw new IllegalArgumentException("setting [" + key + "], not recognized");
        if (s.isSecure()) throw new IllegalArgumentException("setting [" + key + "] is secure and cannot be set at run time");
        if (!s.isDynamic()) throw new IllegalArgumentException("setting [" + key + "], not dynamically updateable");
        if (value != null) s.parse(value);
    }

    /** Calls {@code consumer} with the new value of {@code setting} whenever an applied update changes it. */
    public <T> void addSettingsUpdateConsumer(Setting<T> setting, Consumer<T> consumer) {
        requireDynamic(setting);
        updaters.add((previous, current) -> {
            T before = setting.get(previous);
            T after = setting.get(current);
            if (!Objects.equals(before, after)) consumer.accept(after);
        });
    }

    /**
     * Calls {@code consumer} whenever an applied update changes any of {@code settings}; it receives the current values
     * of all of them that are set (an unset one reads its default).
     */
    public void addSettingsUpdateConsumer(Consumer<Settings> consumer, List<? extends Setting<?>> settings) {
        for (Setting<?> s : settings) requireDynamic(s);
        List<Setting<?>> watched = List.copyOf(settings);
        updaters.add((previous, current) -> {
            boolean changed = false;
            Settings.Builder values = Settings.builder();
            for (Setting<?> s : watched) {
                changed |= !Objects.equals(s.get(previous), s.get(current));
                String raw = current.get(s.getKey());
                if (raw != null) values.put(s.getKey(), raw);
            }
            if (changed) consumer.accept(values.build());
        });
    }

    /** The current value of {@code setting}: node, persistent, then transient settings, else its default. */
    public <T> T get(Setting<T> setting) {
        return setting.get(lastApplied);
    }

    /**
     * Makes {@code effective} the current settings and runs the consumers whose values changed. The caller has
     * validated every key and stored the new values in the cluster state first. A failing consumer is logged and the
     * others still run.
     */
    public synchronized void applySettings(Settings effective) {
        Settings previous = lastApplied;
        lastApplied = Settings.builder().put(effective, false).build();
        for (Updater u : updaters) {
            try {
                u.apply(previous, lastApplied);
            } catch (RuntimeException e) {
                logger.warn("settings update consumer failed", e);
            }
        }
    }

    private void requireDynamic(Setting<?> setting) {
        if (!registered.contains(setting)) {
            throw new IllegalArgumentException("setting [" + setting.getKey() + "] is not registered");
        }
        if (!setting.isDynamic()) {
            throw new IllegalArgumentException("setting [" + setting.getKey() + "] is not dynamic");
        }
    }
}
