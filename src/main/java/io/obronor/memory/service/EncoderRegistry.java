package io.obronor.memory.service;

import io.obronor.memory.MemoryModulePlugin;
import io.obronor.memory.index.MemoryIndices;
import io.obronor.memory.security.MemoryTenancy;
import io.skylite.common.action.ActionListener;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.memory.model.EmbeddingSpec;
import io.skylite.memory.model.MemoryScope;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves and caches a per-tenant {@link Encoder} keyed by {@code (org, model)}.
 *
 * <p>The deployment-level {@link Encoder} backs the no-policy path: with no org store
 * (the {@link #singleton(Encoder) singleton} form), a blank org or the {@code default}
 * org, the registry returns that single shared instance.
 *
 * <p>With an {@link OrgStore} wired in, each org's policy is looked up at resolution
 * time. A policy matching the deployment defaults reuses the shared encoder; any other
 * policy gets its own cached embedder.
 *
 * <p>Per-user choice: when a {@code user} is supplied and the org has allowed models, the
 * {@link UserStore} is consulted. A selected model found among the org-allowed models and
 * differing from the org default is merged with the org policy + deployment defaults, and
 * a DISTINCT encoder is materialised and cached under that selected {@code (org, model)},
 * reported against the per-model long-term index. The full precedence is
 * {@code user → org default → deployment default}.
 *
 * <p>Providers are built through {@code MemoryModulePlugin.selectEmbeddingProvider} with
 * the deployment credentials threaded in.
 */
public final class EncoderRegistry {

    private static final Logger logger = LogManager.getLogger(EncoderRegistry.class);

    /**
     * The deployment-level encoder: used when no tenant policy applies.
     */
    private final Encoder defaultEncoder;

    // The org + user stores and the remembered factory inputs are null in the
    // no-policy singleton: resolve() then short-circuits to the shared deployment
    // instance.
    private final OrgStore orgStore;
    private final UserStore userStore;
    private final ThreadPool threadPool;
    private final SharedCredentials credentials;
    // Mutable so the deployment embed model can be rebound via updateDefaults()
    // without a restart; a single volatile reference swap.
    private volatile EmbeddingDefaults defaults;

    /**
     * Optional usage accounting. When non-null, every encoder this registry materialises
     * is handed it so its embed calls record usage; {@code null} = off.
     */
    private final UsageMetrics usageMetrics;

    /**
     * The deployment's memory embed-model settings, remembered so the registry can
     * resolve precedence and compare a tenant selection against the deployment
     * default.
     */
    public record EmbeddingDefaults(String provider,
                                    String endpoint,
                                    String model,
                                    int dimension,
                                    String region,
                                    String gcpProject,
                                    String gcpLocation,
                                    String azureApiVersion,
                                    String azureVisionModelVersion) {
        /**
         * True when a tenant policy resolves to the deployment's own embedding config,
         * so the registry keeps it on the shared deployment encoder rather than building
         * a duplicate.
         *
         * <p>Compares the provider too, not just model/dimension: a policy selecting a
         * different provider that happens to share the deployment's model and dimension
         * must be built against its own provider — folding it onto the deployment encoder
         * would ship the tenant's text to the deployment's provider instead.
         */
        public boolean matches(OrgPolicy p) {
            return p.dimension() == dimension
                    && Objects.equals(p.model(), model)
                    && Objects.equals(p.provider(), provider)
                    && Objects.equals(p.endpoint(), endpoint)
                    && Objects.equals(p.region(), region)
                    && Objects.equals(p.gcpProject(), gcpProject)
                    && Objects.equals(p.gcpLocation(), gcpLocation)
                    && Objects.equals(p.azureApiVersion(), azureApiVersion)
                    && Objects.equals(p.azureVisionModelVersion(), azureVisionModelVersion);
        }
    }

    /**
     * Deployment credentials threaded into every built per-org provider.
     */
    public record SharedCredentials(
            String apiKey,
            String awsAccessKey,
            String awsSecretKey,
            String awsSessionToken,
            String gcpAccessToken,
            String azureApiKey) {
    }

    /** Built per-org / per-user-model encoders, keyed by {@link #cacheKey}. */
    private final Map<String, Encoder> byOrgModel = new ConcurrentHashMap<>();

    /**
     * Delimiter for the composite cache key. Keyed by {@code (org, modelId)} so a user
     * override materialises a DISTINCT instance per selected model.
     */
    private static final String KEY_SEP = "\u0000";

    public EncoderRegistry(Encoder defaultEncoder, OrgStore orgStore, UserStore userStore,
                           ThreadPool threadPool, SharedCredentials credentials,
                           EmbeddingDefaults defaults, UsageMetrics usageMetrics) {
        this.defaultEncoder = defaultEncoder;
        this.orgStore = orgStore;
        this.userStore = userStore;
        this.threadPool = threadPool;
        this.credentials = credentials;
        this.defaults = defaults;
        this.usageMetrics = usageMetrics;
    }

    /** Singleton form: no policies possible — every call resolves to {@code defaultEncoder}. */
    private EncoderRegistry(Encoder defaultEncoder) {
        this.defaultEncoder = defaultEncoder;
        this.orgStore = null;
        this.userStore = null;
        this.threadPool = null;
        this.credentials = null;
        this.defaults = null;
        this.usageMetrics = null;
    }

    /** Wraps an existing encoder with NO tenant policies. */
    public static EncoderRegistry singleton(Encoder encoder) {
        return new EncoderRegistry(encoder);
    }

    /** The deployment-level default encoder. */
    public Encoder defaultEncoder() {
        return defaultEncoder;
    }

    /** The resolved {@link Encoder} for the tenant of {@code scope} — see {@link #resolve}. */
    public void encoderFor(MemoryScope scope, ActionListener<Encoder> listener) {
        resolve(scope, ActionListener.wrap(
                (ResolvedModel r) -> listener.onResponse(r.encoder()),
                listener::onFailure));
    }

    /** The resolved {@link Encoder} for {@code org} (no user) — convenience for non-request paths. */
    public void encoderFor(String org, ActionListener<Encoder> listener) {
        resolve(MemoryScope.builder().tenant(org).build(), ActionListener.wrap(
                (ResolvedModel r) -> listener.onResponse(r.encoder()),
                listener::onFailure));
    }

    /**
     * The {@link ResolvedModel} — encoder + stats identity — for {@code scope}'s tenant
     * and (optional) user. With an org store wired: look up the org's policy + the user's
     * per-user selection, and materialise/return that org's embedder (cached under
     * {@code (org, model)}). Precedence: user → org default → deployment default.
     */
    public void resolve(MemoryScope scope, ActionListener<ResolvedModel> listener) {
        String org = MemoryStore.orgOf(scope);
        String user = scope == null ? null : scope.user();
        if (orgStore == null || org == null || org.isBlank() || MemoryTenancy.DEFAULT_ORG.equals(org)) {
            listener.onResponse(defaultResolved(org));
            return;
        }
        orgStore.get(org, ActionListener.wrap(policy -> {
            // No user, no user store, no policy or no allowed models → the org default.
            if (user == null || user.isBlank() || userStore == null || policy == null
                    || policy.allowedModels().isEmpty()) {
                listener.onResponse(orgDefaultResolved(org, policy));
                return;
            }
            // Per-user resolution: the principal's selection.
            userStore.get(org, user, ActionListener.wrap((UserPolicy userPolicy) -> {
                EmbeddingSpec selected = userPolicy == null ? null : findAllowed(policy, userPolicy.model());
                if (selected == null || Objects.equals(selected.model(), orgDefaultModel(policy))) {
                    // No selection, or it equals the org default → reuse that instance.
                    listener.onResponse(orgDefaultResolved(org, policy));
                    return;
                }
                // A concrete per-user model: merge over org policy + deployment defaults,
                // materialise a DISTINCT embedder for (org, model), own index suffix.
                EmbeddingSpec spec = mergedSpec(selected, policy);
                Encoder enc = encoderForSpec(org, spec);
                listener.onResponse(new ResolvedModel(
                        org, spec.model(), enc.dimension(), enc,
                        MemoryIndices.longTermConcrete(org, spec.model()),
                        selectorOf(spec.provider(), spec.endpoint()),
                        EgressClassifier.classify(spec.provider(), spec.endpoint(),
                                spec.region(), spec.gcpLocation())));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /** No-policy resolution — the single deployment encoder + alias index. */
    private ResolvedModel defaultResolved(String org) {
        return new ResolvedModel(
                org, defaultEncoder.modelId(), defaultEncoder.dimension(),
                defaultEncoder, MemoryIndices.longTermAlias(org),
                deploymentProviderSelector(), deploymentEgress());
    }

    /**
     * The org-default resolution at the alias index. A tenant whose policy resolves to the
     * deployment's config reuses the shared instance and is classified against the
     * DEPLOYMENT wire; a custom policy materialises its own embedder and is classified
     * against its own wire.
     */
    private ResolvedModel orgDefaultResolved(String org, OrgPolicy policy) {
        boolean deploymentMatch = policy == null || defaults == null || defaults.matches(policy);
        Encoder enc = deploymentMatch ? defaultEncoder : computeEncoder(policy);
        String provider = deploymentMatch
                ? deploymentProviderSelector()
                : selectorOf(policy.provider(), policy.endpoint());
        Egress egress = deploymentMatch
                ? deploymentEgress()
                : EgressClassifier.classify(policy.provider(), policy.endpoint(),
                        policy.region(), policy.gcpLocation());
        return new ResolvedModel(
                org, enc.modelId(), enc.dimension(), enc, MemoryIndices.longTermAlias(org),
                provider, egress);
    }

    /** The explicit selector when configured, else "http" when a wire endpoint is present,
     *  else "disabled". */
    private String deploymentProviderSelector() {
        if (defaults != null && defaults.provider() != null && !defaults.provider().isBlank()) {
            return defaults.provider();
        }
        if (defaults != null && defaults.endpoint() != null && !defaults.endpoint().isBlank()) {
            return "http";
        }
        return "disabled";
    }

    private Egress deploymentEgress() {
        return defaults == null
                ? new Egress(Egress.Kind.LOCAL, "local") // bare singleton: nothing remote
                : EgressClassifier.classify(defaults.provider(), defaults.endpoint(),
                        defaults.region(), defaults.gcpLocation());
    }

    /** The spec's provider when set; else "http" when it carries a wire endpoint; else hashing. */
    private static String selectorOf(String provider, String endpoint) {
        if (provider != null && !provider.isBlank()) {
            return provider;
        }
        return (endpoint != null && !endpoint.isBlank()) ? "http" : "hashing";
    }

    /** The org's effective default model — its own, else the deployment's. */
    private String orgDefaultModel(OrgPolicy policy) {
        if (policy != null && policy.model() != null && !policy.model().isBlank()) {
            return policy.model();
        }
        return defaults == null ? defaultEncoder.modelId() : defaults.model();
    }

    /** The org-allowed embedding spec for {@code model}, or {@code null} when not allowed/blank. */
    private static EmbeddingSpec findAllowed(OrgPolicy policy, String model) {
        if (model == null || model.isBlank()) {
            return null;
        }
        for (EmbeddingSpec s : policy.allowedModels()) {
            if (model.equals(s.model())) {
                return s;
            }
        }
        return null;
    }

    /** Merges: selected model spec OVER org-policy connection settings OVER deployment defaults. */
    private EmbeddingSpec mergedSpec(EmbeddingSpec selected, OrgPolicy policy) {
        EmbeddingSpec s = selected.merge(new EmbeddingSpec(
                policy.provider(), policy.model(), policy.dimension(), policy.endpoint(),
                policy.region(), policy.gcpProject(), policy.gcpLocation(),
                policy.azureApiVersion(), policy.azureVisionModelVersion()));
        if (defaults != null) {
            s = s.merge(new EmbeddingSpec(
                    defaults.provider(), defaults.model(), defaults.dimension(),
                    defaults.endpoint(), defaults.region(), defaults.gcpProject(),
                    defaults.gcpLocation(), defaults.azureApiVersion(),
                    defaults.azureVisionModelVersion()));
        }
        return s;
    }

    /** Cached encoder for {@code spec} under {@code (org, model)}, building on a miss. */
    private Encoder encoderForSpec(String org, EmbeddingSpec spec) {
        String key = cacheKey(org, spec.model());
        return byOrgModel.computeIfAbsent(key, k -> buildFromSpec(org, spec));
    }

    /** Builds a user-selected embedder from a merged spec + shared credentials. */
    private Encoder buildFromSpec(String org, EmbeddingSpec spec) {
        EmbeddingProvider provider = MemoryModulePlugin.selectEmbeddingProvider(
                spec.provider(),
                spec.endpoint(), spec.model(), spec.dimension(), credentials.apiKey(),
                spec.region(),
                credentials.awsAccessKey(), credentials.awsSecretKey(), credentials.awsSessionToken(),
                spec.gcpProject(), spec.gcpLocation(), credentials.gcpAccessToken(),
                spec.azureApiVersion(), credentials.azureApiKey(), spec.azureVisionModelVersion());
        logger.info("memory: built user-selectable embedder for org [{}] (provider={}, model={}, dimension={})",
                org, provider.name(), provider.modelId(), provider.dimension());
        return new Encoder(provider, threadPool, usageMetrics);
    }

    /** Cached encoder lookup without building — test/inspection helper. */
    Encoder cachedEncoder(String org, String model) {
        return byOrgModel.get(cacheKey(org, model));
    }

    private static String cacheKey(String org, String model) {
        return org + KEY_SEP + (model == null ? "" : model);
    }

    /**
     * (Re)builds and caches the embedder for a tenant policy. Every instance cached for the
     * org is evicted and closed first.
     *
     * <p>A policy matching the deployment defaults (or any policy when no defaults are
     * known) is served by the shared default encoder. Otherwise a new embedder is built
     * and cached; a build failure propagates to the caller.
     */
    public Encoder register(OrgPolicy policy) {
        if (orgStore == null || policy == null || policy.org() == null) {
            return defaultEncoder;
        }
        // Drop EVERY built instance this org carries: a model change alters the cache
        // key, so the prior instance must close too rather than linger unused.
        evictOrg(policy.org());
        // A policy that resolves to the deployment's own config serves the shared
        // default encoder.
        if (defaults != null && !defaults.matches(policy)) {
            Encoder built = build(policy);
            // An instance a concurrent request cached since the eviction is closed as well.
            closeIfPerOrg(byOrgModel.put(cacheKey(policy.org(), policy.model()), built));
            return built;
        }
        return defaultEncoder;
    }

    /**
     * Evicts (and closes, when per-org) the cached embedder for {@code org} across every
     * model.
     */
    public void evict(String org) {
        evictOrg(org);
    }

    /** Drops and closes every built instance stamped for {@code org}, across its models. */
    private void evictOrg(String org) {
        if (org == null) {
            return;
        }
        String prefix = org + KEY_SEP;
        byOrgModel.keySet().stream()
                .filter(key -> key.startsWith(prefix))
                .toList()
                .forEach(key -> closeIfPerOrg(byOrgModel.remove(key)));
    }

    /**
     * Replaces the deployment embed-model defaults used by subsequent resolutions and
     * builds. Already-cached encoders are left in place.
     */
    public void updateDefaults(EmbeddingDefaults updated) {
        this.defaults = updated;
    }

    /** The current deployment defaults (null on the bare singleton). */
    public EmbeddingDefaults defaults() {
        return defaults;
    }

    /**
     * The cached per-org embedder for {@code policy} against its DECLARED model,
     * building it on a miss. Reached only for a policy that does not match the
     * deployment defaults.
     */
    private Encoder computeEncoder(OrgPolicy policy) {
        String key = cacheKey(policy.org(), policy.model());
        return byOrgModel.computeIfAbsent(key, k -> build(policy));
    }

    /** Builds a per-org embedder from the policy's own embedding spec + shared credentials. */
    private Encoder build(OrgPolicy policy) {
        EmbeddingProvider provider = MemoryModulePlugin.selectEmbeddingProvider(
                policy.provider(),
                policy.endpoint(), policy.model(), policy.dimension(), credentials.apiKey(),
                policy.region(),
                credentials.awsAccessKey(), credentials.awsSecretKey(), credentials.awsSessionToken(),
                policy.gcpProject(), policy.gcpLocation(), credentials.gcpAccessToken(),
                policy.azureApiVersion(), credentials.azureApiKey(), policy.azureVisionModelVersion());
        logger.info("memory: built per-org embedder for org [{}] (provider={}, model={}, dimension={})",
                policy.org(), provider.name(), provider.modelId(), provider.dimension());
        return new Encoder(provider, threadPool, usageMetrics);
    }

    /** Closes a per-org embedder; no-op for the default. */
    private void closeIfPerOrg(Encoder encoder) {
        if (encoder != null && encoder != defaultEncoder) {
            encoder.close();
        }
    }
}
