/*
 * Declares the node and per-org settings that govern how long-term memory indices are sharded,
 * routed and re-laid out, plus helpers that turn those settings and the cluster state into
 * decisions. Routing keys are built from a MemoryScope as "user|namespace". isRouted and routable
 * inspect index metadata for the _routing.required flag that MemoryIndices inserts into routed
 * mappings. useRoutedLayout combines the ROUTING_ENABLED switch with the oldest node's version.
 * shardSettings resolves per-org overrides before node defaults, and effective layers node,
 * persistent and transient settings.
 */
package io.obronor.memory.index;

import io.skylite.ObronorVersion;
import io.skylite.Version;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.cluster.metadata.IndexAbstraction;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.MappingMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.memory.model.MemoryScope;

/**
 * Routing, shard-count and re-layout settings for the long-term memory indices.
 */
public final class MemoryLayout {

    private MemoryLayout() {}

    // ----------------------------------------------------------------------
    // User-namespace routing
    // ----------------------------------------------------------------------

    public static final String META_ROUTING = "memory_routing";
    /**
     * MemoryIndices.longTermMapping writes this key and value into the routed mapping's _meta.
     */
    public static final String ROUTING_SCHEME = "user_namespace_v1";

    /**
     * Minimum node version for the routed layout; the gate is the cluster's oldest
     * node, not this one.
     */
    public static final ObronorVersion ROUTING_MIN_VERSION = ObronorVersion.V_1_0_0;

    /** Minimum node version for the flat layout. */
    public static final ObronorVersion FLAT_MIN_VERSION = ObronorVersion.V_1_0_0;

    /** Node-level switch for the routed long-term layout (default on). */
    public static final Setting<Boolean> ROUTING_ENABLED = Setting.boolSetting(
        "plugins.memory.longterm.routing.enabled", true,
        Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * Default shard count for a new per-org long-term index. Negative means unset.
     */
    public static final Setting<Integer> NUMBER_OF_SHARDS = Setting.intSetting(
        "plugins.memory.longterm.number_of_shards",
        -1,
        -1,
        Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * Default replica count for a newly created long-term memory index.
     * Negative means unset.
     */
    public static final Setting<Integer> NUMBER_OF_REPLICAS = Setting.intSetting(
        "plugins.memory.longterm.number_of_replicas",
        -1,
        -1,
        Setting.Property.Dynamic, Setting.Property.NodeScope);

    // ----------------------------------------------------------------------
    // Per-org overrides
    // ----------------------------------------------------------------------

    /** Per-org shard override: {@code plugins.memory.org.<org>.longterm.number_of_shards}. */
    public static final Setting.AffixSetting<Integer> ORG_NUMBER_OF_SHARDS =
        Setting.affixKeySetting(
            "plugins.memory.org.", "longterm.number_of_shards",
            key -> Setting.intSetting(key, -1, -1,
                Setting.Property.Dynamic, Setting.Property.NodeScope));

    /** Per-org replica override: {@code plugins.memory.org.<org>.longterm.number_of_replicas}. */
    public static final Setting.AffixSetting<Integer> ORG_NUMBER_OF_REPLICAS =
        Setting.affixKeySetting(
            "plugins.memory.org.", "longterm.number_of_replicas",
            key -> Setting.intSetting(key, -1, -1,
                Setting.Property.Dynamic, Setting.Property.NodeScope));

    // ---------------------------------------------------------------------
    // Re-layout tunables
    // ---------------------------------------------------------------------

    /** Documents handled per re-layout pass. */
    public static final Setting<Integer> RELAYOUT_DOCS_PER_PASS = Setting.intSetting(
        "plugins.memory.relayout.docs_per_pass", 1000, 1,
        Setting.Property.Dynamic, Setting.Property.NodeScope);

    /** Re-layout rate ceiling, in embeddings per second. */
    public static final Setting<Double> RELAYOUT_MAX_EMBEDDINGS_PER_SECOND = Setting.doubleSetting(
        "plugins.memory.relayout.max_embeddings_per_second", 20.0, 0.01,
        Setting.Property.Dynamic, Setting.Property.NodeScope);

    /** Daily re-layout document budget; negative means unset. */
    public static final Setting<Long> RELAYOUT_DAILY_BUDGET = Setting.longSetting(
        "plugins.memory.relayout.daily_budget", -1, -1,
        Setting.Property.Dynamic, Setting.Property.NodeScope);

    /** Back-off between re-layout passes. */
    public static final Setting<TimeValue> RELAYOUT_BACKOFF = Setting.timeSetting(
        "plugins.memory.relayout.backoff", TimeValue.timeValueSeconds(30),
        TimeValue.timeValueMillis(1), Setting.Property.Dynamic, Setting.Property.NodeScope);

    /** Base poll cadence for the re-layout scanner. */
    public static final Setting<TimeValue> RELAYOUT_INTERVAL = Setting.timeSetting(
        "plugins.memory.relayout.interval", TimeValue.timeValueSeconds(30),
        TimeValue.timeValueSeconds(1), Setting.Property.NodeScope);

    /** Per-org re-embedding rate override; negative means unset. */
    public static final Setting.AffixSetting<Double> ORG_RELAYOUT_MAX_EMBEDDINGS_PER_SECOND =
        Setting.affixKeySetting(
            "plugins.memory.org.", "relayout.max_embeddings_per_second",
            key -> Setting.doubleSetting(key, -1.0, -1.0,
                Setting.Property.Dynamic, Setting.Property.NodeScope));

    /** Per-org daily document budget override; negative means unset. */
    public static final Setting.AffixSetting<Long> ORG_RELAYOUT_DAILY_BUDGET =
        Setting.affixKeySetting(
            "plugins.memory.org.", "relayout.daily_budget",
            key -> Setting.longSetting(key, -1, -1,
                Setting.Property.Dynamic, Setting.Property.NodeScope));

    /**
     * Document routing for a record scoped {@code scope}: {@code user|namespace}, with
     * a missing part left empty.
     */
    public static String documentRouting(MemoryScope scope) {
        // Null parts become empty strings, so user "u" with no namespace gives "u|", and a scope
        // with neither gives "|". Unlike queryRouting, this does not accept a null scope.
        return nz(scope.user()) + '|' + nz(scope.namespace());
    }

    /**
     * The query routing for {@code scope}: {@link #documentRouting} when both user and
     * namespace are set, otherwise {@code null}.
     */
    public static String queryRouting(MemoryScope scope) {
        // A null scope, or a scope missing either part, gives no routing key, so the caller gets
        // no single routing value to target.
        return scope != null && scope.user() != null && scope.namespace() != null
            ? documentRouting(scope) : null;
    }

    /**
     * True once {@code index} was created with {@code _routing}.required.
     */
    public static boolean isRouted(IndexMetadata index) {
        if (index == null) {
            return false;
        }
        MappingMetadata mapping = index.mapping();
        // An index whose metadata carries no mapping counts as not routed.
        return mapping != null && mapping.routingRequired();
    }

    /**
     * True when every current index under {@code name} requires routing; false when the
     * name is unknown or has no indices.
     */
    public static boolean routable(Metadata metadata, String name) {
        // The name may resolve to several indices. A single index without required routing makes
        // the whole name unroutable, and so does a name absent from the lookup.
        IndexAbstraction abstraction = metadata.getIndicesLookup().get(name);
        if (abstraction == null || abstraction.getIndices().isEmpty()) {
            return false;
        }
        for (IndexMetadata im : abstraction.getIndices()) {
            if (!isRouted(im)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether to write the routed layout: the setting is on and the oldest node is at
     * least {@link #ROUTING_MIN_VERSION}.
     */
    public static boolean useRoutedLayout(ClusterState state, Settings settings) {
        // The switch is checked first, so turning it off wins regardless of node versions.
        if (!ROUTING_ENABLED.get(settings)) {
            return false;
        }
        // The oldest node in the cluster decides, so one older node keeps the whole cluster on the
        // unrouted layout. A null minimum version also gives false.
        Version<?> oldest = state.nodes().getMinNodeVersion();
        return oldest != null && oldest.compareTo(ROUTING_MIN_VERSION) >= 0;
    }

    /**
     * Creation-time shard and replica settings for {@code org}: the per-org override,
     * else the node default; unset values are left out.
     */
    public static Settings shardSettings(String org, Settings settings) {
        Settings.Builder b = Settings.builder();
        // An org override below 1, including the default -1, falls back to the node default. If
        // that is also below 1, no shard count is put and the index keeps whatever default applies
        // at creation. For example, an override of -1 with a node value of 3 puts
        // index.number_of_shards=3.
        int shards = ORG_NUMBER_OF_SHARDS.getConcreteSettingForNamespace(org).get(settings);
        if (shards < 1) {
            shards = NUMBER_OF_SHARDS.get(settings);
        }
        if (shards >= 1) {
            b.put("index.number_of_shards", shards);
        }
        int replicas = ORG_NUMBER_OF_REPLICAS.getConcreteSettingForNamespace(org).get(settings);
        // Replicas fall back only when negative, so an org override of 0 wins over a node default
        // of 2.
        if (replicas < 0) {
            replicas = NUMBER_OF_REPLICAS.get(settings);
        }
        if (replicas >= 0) {
            b.put("index.number_of_replicas", replicas);
        }
        return b.build();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Node settings overlaid by the persistent, then the transient cluster settings.
     */
    public static Settings effective(Settings nodeSettings, ClusterState state) {
        // Each put overwrites keys already present, so for the same key the transient value beats
        // the persistent one, which beats the node setting. For example, a node value of 3, a
        // persistent 5 and no transient value give 5.
        return Settings.builder()
            .put(nodeSettings)
            .put(state.metadata().persistentSettings())
            .put(state.metadata().transientSettings())
            .build();
    }
}
