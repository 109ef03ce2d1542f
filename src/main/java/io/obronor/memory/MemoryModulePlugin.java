/*
 * Builds a node's memory subsystem from the plugins.memory.* settings and hands its parts to the
 * node. createComponents chooses the embedding and chat-completion providers, then wires them into
 * the store, the encoder registry, the services, the background schedulers and the conversation
 * stores. If a provider cannot be built at boot, the node gets a disabled embedder or a null chat
 * model and still starts. On a dynamic update, each consumer lays the delta over the node,
 * persistent and transient settings and compares a signature of the non-secret keys. Only when
 * that signature changes does it rebuild the provider, swap it in and close the one it replaced.
 * getProcessors only captures the ingest service, which the learn extractor reads later through a
 * supplier.
 */
package io.obronor.memory;

import io.obronor.memory.action.TransportConversationCreateAction;
import io.obronor.memory.action.TransportConversationDeleteAction;
import io.obronor.memory.action.TransportConversationGetAction;
import io.obronor.memory.action.TransportConversationListAction;
import io.obronor.memory.action.TransportConversationUpdateAction;
import io.obronor.memory.action.TransportInteractionCreateAction;
import io.obronor.memory.action.TransportInteractionGetAction;
import io.obronor.memory.action.TransportInteractionListAction;
import io.obronor.memory.action.TransportInteractionTracesAction;
import io.obronor.memory.action.TransportInteractionUpdateAction;
import io.obronor.memory.action.TransportMemoryAuditAction;
import io.obronor.memory.action.TransportMemoryConversationBackfillAction;
import io.obronor.memory.action.TransportMemoryCurateAction;
import io.obronor.memory.action.TransportMemoryCurateProfileGetAction;
import io.obronor.memory.action.TransportMemoryCurateProfilePutAction;
import io.obronor.memory.action.TransportMemoryDriftAction;
import io.obronor.memory.action.TransportMemoryForgetAction;
import io.obronor.memory.action.TransportMemoryHistoryAction;
import io.obronor.memory.action.TransportMemoryLearnAction;
import io.obronor.memory.action.TransportMemoryLearnCancelAction;
import io.obronor.memory.action.TransportMemoryLearnStatusAction;
import io.obronor.memory.action.TransportMemoryListAction;
import io.obronor.memory.action.TransportMemoryModelGetAction;
import io.obronor.memory.action.TransportMemoryModelPutAction;
import io.obronor.memory.action.TransportMemoryOrgGetAction;
import io.obronor.memory.action.TransportMemoryOrgPutAction;
import io.obronor.memory.action.TransportMemoryRecallAction;
import io.obronor.memory.action.TransportMemoryReembedAction;
import io.obronor.memory.action.TransportMemoryRelayoutAction;
import io.obronor.memory.action.TransportMemoryRelayoutStatusAction;
import io.obronor.memory.action.TransportMemoryRememberAction;
import io.obronor.memory.action.TransportMemoryRollupAction;
import io.obronor.memory.action.TransportMemoryStatsAction;
import io.obronor.memory.action.TransportMemoryUsageAction;
import io.obronor.memory.action.TransportMemoryUsageAllAction;
import io.obronor.memory.action.TransportSearchConversationsAction;
import io.obronor.memory.action.TransportSearchMessagesAction;
import io.obronor.memory.agent.WorkingConversationStore;
import io.obronor.memory.conversation.MemoryDurableConversationStore;
import io.obronor.memory.index.MemoryIndices;
import io.obronor.memory.index.MemoryLayout;
import io.obronor.memory.rest.RestMemoryAuditAction;
import io.obronor.memory.rest.RestMemoryConversationBackfillAction;
import io.obronor.memory.rest.RestMemoryConversationsAction;
import io.obronor.memory.rest.RestMemoryCurateAction;
import io.obronor.memory.rest.RestMemoryCurateProfileAction;
import io.obronor.memory.rest.RestMemoryDriftAction;
import io.obronor.memory.rest.RestMemoryForgetAction;
import io.obronor.memory.rest.RestMemoryHistoryAction;
import io.obronor.memory.rest.RestMemoryLearnAction;
import io.obronor.memory.rest.RestMemoryListAction;
import io.obronor.memory.rest.RestMemoryMessagesAction;
import io.obronor.memory.rest.RestMemoryModelAction;
import io.obronor.memory.rest.RestMemoryOrgAction;
import io.obronor.memory.rest.RestMemoryRecallAction;
import io.obronor.memory.rest.RestMemoryReembedAction;
import io.obronor.memory.rest.RestMemoryRelayoutAction;
import io.obronor.memory.rest.RestMemoryRememberAction;
import io.obronor.memory.rest.RestMemoryRollupAction;
import io.obronor.memory.rest.RestMemorySearchConversationsAction;
import io.obronor.memory.rest.RestMemorySearchMessagesAction;
import io.obronor.memory.rest.RestMemoryStatsAction;
import io.obronor.memory.rest.RestMemoryUsageAction;
import io.obronor.memory.security.MemoryTenancyConfig;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.AuditConfig;
import io.obronor.memory.service.AuditConfigHolder;
import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.ChatModelHolder;
import io.obronor.memory.service.CompletionLlmProvider;
import io.obronor.memory.service.ConversationComplianceService;
import io.obronor.memory.service.CurateProfileStore;
import io.obronor.memory.service.CurateService;
import io.obronor.memory.service.Distiller;
import io.obronor.memory.service.Encoder;
import io.obronor.memory.service.EncoderRegistry;
import io.obronor.memory.service.LearnExtractor;
import io.obronor.memory.service.LearnJobStore;
import io.obronor.memory.service.LearnService;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.MemoryStore;
import io.obronor.memory.service.OrgStore;
import io.obronor.memory.service.RailsService;
import io.obronor.memory.service.RecallDecayHolder;
import io.obronor.memory.service.RelayoutService;
import io.obronor.memory.service.RetentionService;
import io.obronor.memory.service.RollupService;
import io.obronor.memory.service.UsageMetrics;
import io.obronor.memory.service.UsageService;
import io.obronor.memory.service.UsageStore;
import io.obronor.memory.service.UserStore;
import io.obronor.memory.tool.MemoryCurateTool;
import io.obronor.memory.tool.MemoryDriftTool;
import io.obronor.memory.tool.MemoryForgetTool;
import io.obronor.memory.tool.MemoryLearnCancelTool;
import io.obronor.memory.tool.MemoryLearnStatusTool;
import io.obronor.memory.tool.MemoryLearnTool;
import io.obronor.memory.tool.MemoryMcpToolRegistrar;
import io.obronor.memory.tool.MemoryRecallTool;
import io.obronor.memory.tool.MemoryRememberTool;
import io.obronor.memory.tool.MemoryRollupTool;
import io.obronor.ml.common.engine.memory.DurableConversationStoreHolder;
import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.Plugin;
import io.obronor.plugins.SystemIndexPlugin;
import io.obronor.watcher.ResourceWatcherService;
import io.skylite.common.SecureString;
import io.skylite.common.action.ActionListener;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.common.unit.TimeValue;
import io.skylite.compliance.CompliancePolicy;
import io.skylite.compliance.ComplianceProfile;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.completion.CompletionProvider;
import io.skylite.core.embeddings.DisabledEmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.HashingEmbeddingProvider;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.indices.SystemIndexDescriptor;
import io.skylite.core.ingest.BaseIngestService;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.core.plugins.IngestPlugin;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.script.ScriptService;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.SecureSetting;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.embedding.AzureEmbeddingProvider;
import io.skylite.embedding.AzureVisionEmbeddingProvider;
import io.skylite.embedding.BedrockCompletionProvider;
import io.skylite.embedding.BedrockEmbeddingProvider;
import io.skylite.embedding.HttpCompletionProvider;
import io.skylite.embedding.HttpEmbeddingProvider;
import io.skylite.embedding.VertexCompletionProvider;
import io.skylite.embedding.VertexEmbeddingProvider;
import io.skylite.memory.transport.ConversationCreateAction;
import io.skylite.memory.transport.ConversationDeleteAction;
import io.skylite.memory.transport.ConversationGetAction;
import io.skylite.memory.transport.ConversationListAction;
import io.skylite.memory.transport.ConversationUpdateAction;
import io.skylite.memory.transport.InteractionCreateAction;
import io.skylite.memory.transport.InteractionGetAction;
import io.skylite.memory.transport.InteractionListAction;
import io.skylite.memory.transport.InteractionTracesAction;
import io.skylite.memory.transport.InteractionUpdateAction;
import io.skylite.memory.transport.MemoryAuditAction;
import io.skylite.memory.transport.MemoryConversationBackfillAction;
import io.skylite.memory.transport.MemoryCurateAction;
import io.skylite.memory.transport.MemoryCurateProfileGetAction;
import io.skylite.memory.transport.MemoryCurateProfilePutAction;
import io.skylite.memory.transport.MemoryDriftAction;
import io.skylite.memory.transport.MemoryForgetAction;
import io.skylite.memory.transport.MemoryHistoryAction;
import io.skylite.memory.transport.MemoryLearnAction;
import io.skylite.memory.transport.MemoryLearnCancelAction;
import io.skylite.memory.transport.MemoryLearnStatusAction;
import io.skylite.memory.transport.MemoryListAction;
import io.skylite.memory.transport.MemoryModelGetAction;
import io.skylite.memory.transport.MemoryModelPutAction;
import io.skylite.memory.transport.MemoryOrgGetAction;
import io.skylite.memory.transport.MemoryOrgPutAction;
import io.skylite.memory.transport.MemoryRecallAction;
import io.skylite.memory.transport.MemoryReembedAction;
import io.skylite.memory.transport.MemoryRelayoutAction;
import io.skylite.memory.transport.MemoryRelayoutStatusAction;
import io.skylite.memory.transport.MemoryRememberAction;
import io.skylite.memory.transport.MemoryRollupAction;
import io.skylite.memory.transport.MemoryStatsAction;
import io.skylite.memory.transport.MemoryUsageAction;
import io.skylite.memory.transport.MemoryUsageAllAction;
import io.skylite.memory.transport.SearchConversationsAction;
import io.skylite.memory.transport.SearchMessagesAction;
import io.skylite.ml.common.settings.MLCommonsSettings;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.util.MessageSupplier;
import org.opensearch.rest.RestController;

/**
 * The Obronor memory module. Builds the memory engine (store, encoders, services) from the
 * {@code plugins.memory.*} settings, keeps it re-pointed on dynamic settings updates, and exposes it
 * through transport actions, REST handlers and model-facing tools.
 */
public class MemoryModulePlugin extends Plugin implements ActionPlugin, SystemIndexPlugin, IngestPlugin {

    /**
     * The static provider builders and the settings-update consumers both log here, so build
     * failures at boot and failed hot-swaps end up in the same logger.
     */
    private static final Logger logger = LogManager.getLogger(MemoryModulePlugin.class);

    /** Embedding dimension used when {@code plugins.memory.embedding.dimension} is not configured. */
    static final int DEFAULT_EMBEDDING_DIM = 384;

    /**
     * The embedding service endpoint. With no {@link #EMBEDDING_PROVIDER} set, a non-blank endpoint
     * selects the {@code http} provider. Dynamic.
     */
    public static final Setting<String> EMBEDDING_ENDPOINT = Setting.simpleString(
        "plugins.memory.embedding.endpoint", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Optional model identifier sent to the embedding service. Dynamic. */
    public static final Setting<String> EMBEDDING_MODEL = Setting.simpleString(
        "plugins.memory.embedding.model", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Embedding dimension the provider must emit. Dynamic; a change rebuilds the provider. */
    public static final Setting<Integer> EMBEDDING_DIMENSION = Setting.intSetting(
        "plugins.memory.embedding.dimension", DEFAULT_EMBEDDING_DIM, 1,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * The vector-index encoding for long-term memory embeddings. Seeded into the store at startup and
     * followed on update, so it is dynamic.
     */
    public static final Setting<MemoryIndices.VectorEncoding> LONG_TERM_VECTOR_ENCODING = new Setting<>("plugins.memory.longterm.vector_encoding",
        MemoryIndices.DEFAULT_VECTOR_ENCODING.wire(), MemoryIndices.VectorEncoding::fromWire,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Rescore oversample for the long-term vector search. Dynamic. */
    public static final Setting<Float> LONG_TERM_RESCORE_OVERSAMPLE = Setting.floatSetting(
        "plugins.memory.longterm.rescore_oversample", MemoryStore.DEFAULT_RESCORE_OVERSAMPLE, 1.0f, 100.0f,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Embedding API key (secure). {@code null} when absent. */
    public static final Setting<SecureString> EMBEDDING_API_KEY = SecureSetting.secureString("plugins.memory.embedding.api_key", null);

    /**
     * Embedding service provider: {@code hashing}, {@code http}, {@code bedrock}, {@code vertex},
     * {@code azure} or {@code azure_vision}. Empty (default) infers {@code http} if an endpoint is set,
     * else disabled. Dynamic.
     */
    public static final Setting<String> EMBEDDING_PROVIDER = Setting.simpleString(
        "plugins.memory.embedding.provider", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * AWS region for the Bedrock embedding provider (e.g. "us-east-1") — required when
     * {@link #EMBEDDING_PROVIDER} is {@code bedrock}. Dynamic; no default.
     */
    public static final Setting<String> EMBEDDING_REGION = Setting.simpleString(
        "plugins.memory.embedding.region", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** AWS credentials for the Bedrock embedding provider (secure). */
    public static final Setting<SecureString> EMBEDDING_AWS_ACCESS_KEY =
        SecureSetting.secureString("plugins.memory.embedding.aws_access_key", null);
    /**
     * Read once by readSecure at startup into secretKey and captured by the embedding update
     * consumer, so every rebuilt Bedrock embedder reuses the boot value. An unset or empty value
     * reaches the provider as null.
     */
    public static final Setting<SecureString> EMBEDDING_AWS_SECRET_KEY =
        SecureSetting.secureString("plugins.memory.embedding.aws_secret_key", null);
    /**
     * Optional, and like the other secure settings not Dynamic. readSecure maps an unset or empty
     * token to null before it is passed on with the access and secret keys.
     */
    public static final Setting<SecureString> EMBEDDING_AWS_SESSION_TOKEN =
        SecureSetting.secureString("plugins.memory.embedding.aws_session_token", null);

    /**
     * The memory chat LLM <strong>provider</strong>: {@code bedrock}, {@code vertex}, {@code http} or
     * blank (default) to leave the chat LLM disabled. Dynamic.
     */
    public static final Setting<String> LLM_PROVIDER = Setting.simpleString(
        "plugins.memory.llm.provider", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** The model the {@code bedrock} chat provider uses when {@link #LLM_MODEL} is blank. */
    public static final String DEFAULT_BEDROCK_CHAT_MODEL = "amazon.nova-lite-v1:0";

    /**
     * The memory chat LLM model id. Blank for {@code bedrock} adopts {@link #DEFAULT_BEDROCK_CHAT_MODEL};
     * {@code vertex} and {@code http} require it. Dynamic. See {@link #LLM_PROVIDER}.
     */
    public static final Setting<String> LLM_MODEL = Setting.simpleString(
        "plugins.memory.llm.model", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** The region for the Bedrock chat LLM provider. Dynamic. */
    public static final Setting<String> LLM_REGION = Setting.simpleString(
        "plugins.memory.llm.region", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * The chat-completions endpoint for the {@code http} chat provider; an endpoint override for the
     * other providers. Dynamic.
     */
    public static final Setting<String> LLM_ENDPOINT = Setting.simpleString(
        "plugins.memory.llm.endpoint", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Max tokens the chat LLM generates per call, passed to every provider. Dynamic. */
    public static final Setting<Integer> LLM_MAX_TOKENS = Setting.intSetting(
        "plugins.memory.llm.max_tokens", 512, 1, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * The chat LLM sampling <strong>temperature</strong>, in {@code [0, 2]}. A string validated by
     * {@link #parseLlmTemperature}; empty (the default) sets no temperature, so each provider keeps its
     * backend default. Dynamic.
     */
    public static final Setting<String> LLM_TEMPERATURE = Setting.simpleString(
        "plugins.memory.llm.temperature", MemoryModulePlugin::validateLlmTemperature,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * The memory chat LLM's <strong>GCP project</strong> for the {@code vertex} provider. Blank
     * (default) adopts {@link #EMBEDDING_GCP_PROJECT} (see {@link #llmGcpProject}). Dynamic.
     */
    public static final Setting<String> LLM_GCP_PROJECT = Setting.simpleString(
        "plugins.memory.llm.gcp_project", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * The memory chat LLM's <strong>GCP location</strong> for the {@code vertex} provider, independent
     * of {@link #EMBEDDING_GCP_LOCATION}. Dynamic, default {@code "global"}.
     */
    public static final Setting<String> LLM_GCP_LOCATION = Setting.simpleString(
        "plugins.memory.llm.gcp_location", "global", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Bearer token for the Vertex chat provider (secure). */
    public static final Setting<SecureString> LLM_GCP_ACCESS_TOKEN =
        SecureSetting.secureString("plugins.memory.llm.gcp_access_token", null);

    // ---- Async learning job caps ----------------------------
    // Dynamic: the learn service reads them through the cluster settings each time it needs its limits.

    /** Max LLM calls one learn job may consume. */
    public static final Setting<Integer> LEARN_MAX_CALLS_PER_JOB = Setting.intSetting(
        "plugins.memory.learn.max_calls_per_job", 600, 0, 100_000,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Max LLM calls an org may consume per day across all its learn jobs. */
    public static final Setting<Long> LEARN_MAX_CALLS_PER_ORG_PER_DAY = Setting.longSetting(
        "plugins.memory.learn.max_calls_per_org_per_day", 5000L, 0L,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Max learn runners a single node drives concurrently. */
    public static final Setting<Integer> LEARN_MAX_RUNNING_PER_NODE = Setting.intSetting(
        "plugins.memory.learn.max_running_per_node", 4, 1, 64,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Heartbeat age after which a running learn job is considered stale. */
    public static final Setting<TimeValue> LEARN_HEARTBEAT_TIMEOUT = Setting.timeSetting(
        "plugins.memory.learn.heartbeat_timeout", TimeValue.timeValueMinutes(5),
        TimeValue.timeValueSeconds(1), Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Max documents a learn job processes. */
    public static final Setting<Integer> LEARN_MAX_DOCUMENTS = Setting.intSetting(
        "plugins.memory.learn.max_documents", 5000, 1, 100_000,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** The memory chat-LLM API key for the {@code http} provider (secure). {@code null}/empty → keyless. */
    public static final Setting<SecureString> LLM_API_KEY =
        SecureSetting.secureString("plugins.memory.llm.api_key", null);

    /** The memory chat LLM's AWS credentials for the Bedrock provider (secure), separate from the
     * embedding keys. */
    public static final Setting<SecureString> LLM_AWS_ACCESS_KEY =
        SecureSetting.secureString("plugins.memory.llm.aws_access_key", null);
    /**
     * Chat-side counterpart of the embedding secret key. It is read once at startup into
     * llmSecretKey and reused unchanged by every chat-LLM rebuild in the update consumer.
     */
    public static final Setting<SecureString> LLM_AWS_SECRET_KEY =
        SecureSetting.secureString("plugins.memory.llm.aws_secret_key", null);
    /**
     * Read once into llmSessionToken. Unset or empty becomes null through readSecure, and every
     * later chat rebuild passes that same captured value.
     */
    public static final Setting<SecureString> LLM_AWS_SESSION_TOKEN =
        SecureSetting.secureString("plugins.memory.llm.aws_session_token", null);

    /**
     * GCP project for the Vertex embedding provider — required when {@link #EMBEDDING_PROVIDER} is
     * {@code vertex}. Dynamic.
     */
    public static final Setting<String> EMBEDDING_GCP_PROJECT = Setting.simpleString(
        "plugins.memory.embedding.gcp_project", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * GCP location for the Vertex embedding provider (e.g. "us-central1") — required when
     * {@link #EMBEDDING_PROVIDER} is {@code vertex}. Dynamic.
     */
    public static final Setting<String> EMBEDDING_GCP_LOCATION = Setting.simpleString(
        "plugins.memory.embedding.gcp_location", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Bearer token for the Vertex embedding provider (secure). */
    public static final Setting<SecureString> EMBEDDING_GCP_ACCESS_TOKEN =
        SecureSetting.secureString("plugins.memory.embedding.gcp_access_token", null);

    /**
     * Azure REST API version, used by the {@code azure} and {@code azure_vision} providers. Dynamic.
     */
    public static final Setting<String> EMBEDDING_AZURE_API_VERSION = Setting.simpleString(
        "plugins.memory.embedding.azure_api_version", "2024-02-01",
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Azure api-key (secure), used by the {@code azure} and {@code azure_vision} providers. */
    public static final Setting<SecureString> EMBEDDING_AZURE_API_KEY =
        SecureSetting.secureString("plugins.memory.embedding.azure_api_key", null);

    /**
     * Azure AI Vision embedding model-version. Applies only when {@link #EMBEDDING_PROVIDER} is
     * {@code azure_vision}. Dynamic.
     */
    public static final Setting<String> EMBEDDING_AZURE_VISION_MODEL_VERSION = Setting.simpleString(
        "plugins.memory.embedding.azure_vision_model_version", "2023-04-15",
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Attribute carrying the tenant/org. Dynamic. */
    public static final Setting<String> TENANCY_ORG_ATTRIBUTE = Setting.simpleString(
        "plugins.memory.tenancy.org_attribute", "attr.jwt.org", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Backend-role prefix carrying the tenant id. Dynamic. */
    public static final Setting<String> TENANCY_ORG_BACKEND_ROLE_PREFIX = Setting.simpleString(
        "plugins.memory.tenancy.org_backend_role_prefix", Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Whether a caller must resolve to an org. Dynamic. */
    public static final Setting<Boolean> TENANCY_REQUIRE_ORG = Setting.boolSetting(
        "plugins.memory.tenancy.require_org", false, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Master switch for the audit log. Dynamic. Default off. */
    public static final Setting<Boolean> AUDIT_ENABLED = Setting.boolSetting(
        "plugins.memory.audit.enabled", false, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Also audit read operations. Off by default. Dynamic. */
    public static final Setting<Boolean> AUDIT_RECORD_READS = Setting.boolSetting(
        "plugins.memory.audit.record_reads", false, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Write refresh policy for memory writes, parsed by {@code MemoryStore.parseRefreshOverride}.
     * Default {@code auto}. Dynamic.
     */
    public static final Setting<String> WRITE_REFRESH = new Setting<>(
        "plugins.memory.write.refresh", MemoryStore.REFRESH_AUTO,
        value -> { MemoryStore.parseRefreshOverride(value); return value; },
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Enforce per-tier retention at all. Default on; flip off to pause pruning. Dynamic. */
    public static final Setting<Boolean> RETENTION_ENABLED = Setting.boolSetting(
        "plugins.memory.retention.enabled", true, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Max age of a working-memory turn before it is pruned.
     * Default {@link TimeValue#MINUS_ONE}. Dynamic. */
    public static final Setting<TimeValue> RETENTION_WORKING_TTL = Setting.timeSetting(
        "plugins.memory.retention.working_ttl", TimeValue.MINUS_ONE, TimeValue.MINUS_ONE,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Per-org working-memory TTL: {@code plugins.memory.org.<orgId>.retention.working_ttl}. Dynamic. */
    public static final Setting.AffixSetting<TimeValue> ORG_RETENTION_WORKING_TTL = Setting.affixKeySetting(
        "plugins.memory.org.", "retention.working_ttl",
        key -> Setting.timeSetting(key, TimeValue.MINUS_ONE, TimeValue.MINUS_ONE,
            Setting.Property.NodeScope, Setting.Property.Dynamic));

    /** Max age of a long-term memory before it is pruned. Default {@link TimeValue#MINUS_ONE}. Dynamic. */
    public static final Setting<TimeValue> RETENTION_LONGTERM_TTL = Setting.timeSetting(
        "plugins.memory.retention.longterm_ttl", TimeValue.MINUS_ONE, TimeValue.MINUS_ONE,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Cap on docs deleted per prune pass. Default 50000. Dynamic. */
    public static final Setting<Integer> RETENTION_MAX_DOCS_PER_RUN = Setting.intSetting(
        "plugins.memory.retention.max_docs_per_run", 50000, 1,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** How often the retention sweep runs on the elected cluster manager. NodeScope (read once at
     * startup); default 1h. */
    public static final Setting<TimeValue> RETENTION_INTERVAL = Setting.timeSetting(
        "plugins.memory.retention.interval", TimeValue.timeValueHours(1), TimeValue.timeValueSeconds(1),
        Setting.Property.NodeScope);

    /** Half-life, in days, of recall's recency decay. {@code 0} disables decay. Default 30. Dynamic. */
    public static final Setting<Double> RECALL_DECAY_HALF_LIFE_DAYS = Setting.doubleSetting(
        "plugins.memory.recall.decay_half_life_days", 30.0, 0.0, 3650.0,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** How long audit records are kept before the retention sweep purges them. Only runs while
     * {@link #AUDIT_ENABLED} is on and the value is positive. Default 365. Dynamic. */
    public static final Setting<Integer> AUDIT_RETENTION_DAYS = Setting.intSetting(
        "plugins.memory.audit.retention_days", AuditConfig.DEFAULT_RETENTION_DAYS, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** The compliance profile applied to audit notes (see {@link #auditNotePolicy}); {@code none} keeps
     * them verbatim. Default {@code fedramp}. Dynamic. */
    public static final Setting<String> AUDIT_REDACT_PROFILE = Setting.simpleString(
        "plugins.memory.audit.redact_profile", ComplianceProfile.FEDRAMP.toWire(),
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** The compliance profile applied to agent conversation messages. Default {@code none}. Dynamic. */
    public static final Setting<String> CONVERSATION_REDACT_PROFILE = Setting.simpleString(
        "plugins.memory.conversation.redact_profile", ComplianceProfile.NONE.toWire(),
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Roles whose conversation reads are exempt from {@link #CONVERSATION_REDACT_PROFILE}. Empty
     * default. Dynamic. */
    public static final Setting<List<String>> CONVERSATION_REDACT_EXEMPT_ROLES = Setting.listSetting(
        "plugins.memory.conversation.redact_exempt_roles", List.of(),
        Function.identity(), Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Backend roles whose conversation reads are exempt from redaction. Dynamic. */
    public static final Setting<List<String>> CONVERSATION_REDACT_EXEMPT_BACKEND_ROLES = Setting.listSetting(
        "plugins.memory.conversation.redact_exempt_backend_roles", List.of(),
        Function.identity(), Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** Also exempt conversation reads by callers with no identity. Dynamic. */
    public static final Setting<Boolean> CONVERSATION_REDACT_EXEMPT_WHEN_NO_IDENTITY = Setting.boolSetting(
        "plugins.memory.conversation.redact_exempt_when_no_identity", false,
        Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Assigned once in createComponents. After that, the chat-LLM update consumer gives it a new
     * Distiller, or null, each time the chat provider is rebuilt.
     */
    private MemoryService memoryService;
    /** The ingest service captured in {@link #getProcessors}; read lazily by the learn extractor. */
    private volatile BaseIngestService ingestService;

    /**
     * Validate a memory LLM temperature — a decimal in {@code [0, 2]} — or blank (no temperature
     * configured). Registered as the {@link #LLM_TEMPERATURE} validator.
     */
    static void validateLlmTemperature(String value) {
        // Delegates to parseLlmTemperature and discards the result. The setting framework calls
        // this validator with the raw string, and any IllegalArgumentException rejects the value
        // before it is stored. That is why the consumers can parse the stored value later without
        // expecting a failure.
        parseLlmTemperature(value);
    }

    /**
     * Parse a memory LLM temperature — a decimal in {@code [0, 2]} — or {@code null}
     * for blank (no temperature configured → each provider keeps its backend default).
     */
    static Double parseLlmTemperature(String value) {
        // Null and blank both mean no temperature. Returning null rather than a number lets each
        // provider keep its backend default; for example "" and "   " both yield null.
        if (value == null || value.isBlank()) {
            return null;
        }
        final double t;
        try {
            // Trimming first accepts padded input, so " 0.7 " parses to 0.7. A non-numeric string
            // such as "warm" throws NumberFormatException, which is rethrown as
            // IllegalArgumentException so the validator reports a bad value.
            t = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                "plugins.memory.llm.temperature must be a number, was [" + value + "]");
        }
        // Double.parseDouble accepts "NaN" and "Infinity", so both must be caught here. NaN fails
        // every comparison and would pass the range test without the isNaN check, while Infinity
        // is above 2. The bounds are inclusive: "0" and "2" pass, and "2.01" throws.
        if (Double.isNaN(t) || t < 0.0 || t > 2.0) {
            throw new IllegalArgumentException(
                "plugins.memory.llm.temperature must be in [0, 2], was [" + value + "]");
        }
        return t;
    }

    /**
     * Resolve the embedding provider name. An explicit {@link #EMBEDDING_PROVIDER} wins (lower-cased);
     * otherwise an endpoint implies the HTTP provider, and neither set means {@code disabled}.
     */
    static String resolveProvider(String provider, String endpoint) {
        // An explicit provider is returned lower-cased but otherwise unchecked. A typo such as
        // "Foo" becomes "foo" and is only rejected by the switch in selectEmbeddingProvider.
        // Locale.ROOT keeps the lowering independent of the node's default locale.
        if (provider != null && !provider.isBlank()) {
            return provider.toLowerCase(Locale.ROOT);
        }
        // The endpoint only counts when the provider is blank. ("", "some-endpoint") yields
        // "http", while ("hashing", "some-endpoint") stays "hashing" because the first branch has
        // already returned.
        if (endpoint != null && !endpoint.isBlank()) {
            return "http";
        }
        // With both values blank the result is "disabled". selectEmbeddingProvider maps that to a
        // DisabledEmbeddingProvider, and logStartup reports it through its default warning branch.
        return "disabled";
    }

    /**
     * Build the embedding provider named by {@code provider} (see {@link #resolveProvider}):
     * <ul>
     *   <li>{@code bedrock} → {@link BedrockEmbeddingProvider} — requires {@code region}.</li>
     *   <li>{@code vertex} → {@link VertexEmbeddingProvider} — requires {@code gcp_project} and
     *       {@code gcp_location}.</li>
     *   <li>{@code azure} → {@link AzureEmbeddingProvider} — requires {@code endpoint} (the Azure OpenAI
     *       resource URL); {@code model} is the embedding deployment name.</li>
     *   <li>{@code azure_vision} → {@link AzureVisionEmbeddingProvider} — requires {@code endpoint}
     *       (the Azure AI Vision resource URL).</li>
     *   <li>{@code hashing} → {@link HashingEmbeddingProvider} (non-semantic; dev/CI/tests).</li>
     *   <li>{@code http} → {@link HttpEmbeddingProvider}.</li>
     *   <li>{@code disabled} → {@link DisabledEmbeddingProvider}: no model configured, so everything that embeds fails fast.</li>
     * </ul>
     */
    public static EmbeddingProvider selectEmbeddingProvider(String provider,
                                                            String endpoint,
                                                            String model,
                                                            int dim,
                                                            String apiKey,
                                                            String region,
                                                            String accessKey,
                                                            String secretKey,
                                                            String sessionToken,
                                                            String gcpProject,
                                                            String gcpLocation,
                                                            String gcpAccessToken,
                                                            String azureApiVersion,
                                                            String azureApiKey,
                                                            String azureVisionModelVersion) {
        // The name is resolved once and every branch switches on it, so lower-casing and the
        // endpoint fallback apply the same way at boot and on hot-swap.
        final String resolved = resolveProvider(provider, endpoint);
        return switch (resolved) {
            // The no-argument DisabledEmbeddingProvider stands for a deliberate lack of
            // configuration. buildOrDisable uses the two-argument form instead, which records the
            // provider name and the build failure.
            case "disabled" -> new DisabledEmbeddingProvider();
            // The hashing provider needs only the dimension. Endpoint, model and every credential
            // are ignored for it.
            case "hashing" -> new HashingEmbeddingProvider(dim);
            // The http branch passes no region or cloud credentials, only endpoint, model,
            // dimension and apiKey. apiKey is null when the secure setting is unset.
            case "http" -> new HttpEmbeddingProvider(endpoint, model, dim, apiKey, null);
            case "bedrock" -> {
                // The region is checked before construction, so a missing value surfaces as
                // IllegalArgumentException naming the setting. buildOrDisable and
                // rebuildEmbeddingProviderQuietly both catch it: the first disables memory, the
                // second keeps the current provider.
                if (region == null || region.isBlank()) {
                    throw new IllegalArgumentException(
                        "embedding provider [bedrock] requires plugins.memory.embedding.region"
                            + " (e.g. \"us-east-1\"); it is not set");
                }
                // The endpoint is passed as an optional override next to the region, and
                // logStartup prints a blank one as <default>. The three AWS values come straight
                // from readSecure and may each be null.
                yield new BedrockEmbeddingProvider(region, model, dim, endpoint, accessKey, secretKey, sessionToken);
            }
            case "vertex" -> {
                // A single blank value is enough to reject. For example, a set project with
                // location "" throws the same message as both missing.
                if (gcpProject == null || gcpProject.isBlank() || gcpLocation == null || gcpLocation.isBlank()) {
                    throw new IllegalArgumentException(
                        "embedding provider [vertex] requires plugins.memory.embedding.gcp_project and .gcp_location"
                            + "; one or both are not set");
                }
                // The catch turns an EmbeddingException from the constructor into
                // IllegalStateException. Every failure from this method is therefore a
                // RuntimeException, which the boot and hot-swap wrappers catch like the validation
                // errors of the other branches.
                try {
                    yield new VertexEmbeddingProvider(gcpProject, gcpLocation, model, dim, endpoint,
                        gcpAccessToken);
                } catch (EmbeddingException e) {
                    throw new IllegalStateException("failed to build Vertex embedding provider", e);
                }
            }
            case "azure" -> {
                // Reaching this branch needs the provider set to azure explicitly, because an
                // endpoint alone resolves to http. model is passed as the deployment name, as the
                // startup log labels it.
                if (endpoint == null || endpoint.isBlank()) {
                    throw new IllegalArgumentException(
                        "embedding provider [azure] requires plugins.memory.embedding.endpoint"
                            + " (the Azure OpenAI resource URL); it is not set");
                }
                yield new AzureEmbeddingProvider(endpoint, model, dim, azureApiVersion, azureApiKey);
            }
            case "azure_vision" -> {
                // azure_vision takes no model argument, only endpoint, dimension, API version,
                // vision model version and the Azure key. Its endpoint check mirrors the azure
                // branch.
                if (endpoint == null || endpoint.isBlank()) {
                    throw new IllegalArgumentException(
                        "embedding provider [azure_vision] requires plugins.memory.embedding.endpoint"
                            + " (the Azure AI Vision resource URL); it is not set");
                }
                yield new AzureVisionEmbeddingProvider(endpoint, dim, azureApiVersion, azureVisionModelVersion, azureApiKey);
            }
            // Any other resolved name, such as "foo" from a typo, throws and lists the accepted
            // names. The startup wrapper turns this into a disabled embedder; the hot-swap wrapper
            // keeps the previous one.
            default -> throw new IllegalArgumentException("unknown embedding provider [" + resolved
                + "]; expected one of [hashing, http, bedrock, vertex, azure, azure_vision]");
        };
    }

    /**
     * Overload without GCP project/location, API key and temperature; see the full overload.
     */
    public static CompletionProvider selectCompletionProvider(String provider, String region, String model,
                                                               String endpoint, int maxTokens,
                                                               String accessKey, String secretKey, String sessionToken) {
        // Forwards with GCP project, location, access token and API key all null. The result
        // equals the full overload called with those four values and a null temperature.
        return selectCompletionProvider(provider, region, model, endpoint, maxTokens, accessKey,
            secretKey, sessionToken, null, null, null, null);
    }

    /**
     * Overload without temperature; see the full overload.
     */
    public static CompletionProvider selectCompletionProvider(String provider, String region, String model,
                                                               String endpoint, int maxTokens,
                                                               String accessKey, String secretKey, String sessionToken,
                                                               String gcpProject, String gcpLocation,
                                                               String gcpAccessToken, String apiKey) {
        // Adds only a null temperature, so the built provider keeps its backend's default sampling
        // temperature.
        return selectCompletionProvider(provider, region, model, endpoint, maxTokens, accessKey,
            secretKey, sessionToken, gcpProject, gcpLocation, gcpAccessToken, apiKey, null);
    }

    /**
     * Build the chat-completion provider named by {@code provider}: {@code bedrock} → a
     * {@link BedrockCompletionProvider}, {@code vertex} → a {@link VertexCompletionProvider},
     * {@code http} → an {@link HttpCompletionProvider}, or blank → {@code null} (chat disabled).
     * {@code bedrock} falls back to {@link #DEFAULT_BEDROCK_CHAT_MODEL} on a blank model; {@code vertex}
     * and {@code http} require one. {@code temperature} may be {@code null} to leave the backend default.
     */
    public static CompletionProvider selectCompletionProvider(String provider, String region, String model,
                                                               String endpoint, int maxTokens,
                                                               String accessKey, String secretKey, String sessionToken,
                                                               String gcpProject, String gcpLocation,
                                                               String gcpAccessToken, String apiKey,
                                                               Double temperature) {
        // Unlike the embedding side, a blank provider is not an error and nothing is inferred from
        // the endpoint: the chat LLM simply stays off. Callers read the null as disabled.
        if (provider == null || provider.isBlank()) {
            return null;
        }
        // Provider names are compared exactly, without lower-casing, so "Bedrock" falls through to
        // the unknown-provider exception. A blank model becomes DEFAULT_BEDROCK_CHAT_MODEL, and
        // region is passed on as is, even when null.
        if ("bedrock".equals(provider)) {
            final String resolvedModel = (model == null || model.isBlank()) ? DEFAULT_BEDROCK_CHAT_MODEL : model;
            return new BedrockCompletionProvider(region, resolvedModel, maxTokens, temperature, endpoint, accessKey,
                secretKey, sessionToken);
        }
        if ("vertex".equals(provider)) {
            // The model id is checked before construction so the error names the setting. When
            // called from createComponents, gcpProject already carries the llmGcpProject fallback
            // to the embedding project.
            if (model == null || model.isBlank()) {
                throw new IllegalArgumentException("plugins.memory.llm.model is required for the vertex chat "
                    + "provider (a Claude model id)");
            }
            return new VertexCompletionProvider(gcpProject, gcpLocation, model, maxTokens, temperature, endpoint, gcpAccessToken);
        }
        if ("http".equals(provider)) {
            // The http provider also needs a model. Endpoint and apiKey are forwarded without
            // checks, and a null apiKey stands for a keyless service as documented on LLM_API_KEY.
            if (model == null || model.isBlank()) {
                throw new IllegalArgumentException("plugins.memory.llm.model is required for the http chat provider");
            }
            return new HttpCompletionProvider(endpoint, model, maxTokens, temperature, apiKey);
        }
        // Reached for any non-blank name other than the three above. At startup
        // buildCompletionProviderOrDisable logs it and disables chat; on update
        // rebuildCompletionProviderQuietly folds it to null.
        throw new IllegalArgumentException("unknown memory llm provider [" + provider + "]; expected [bedrock], [vertex], [http] or blank to disable");
    }

    /** Read a secure setting's value as a String, or null when unset/empty. The secure value is closed here. */
    private static String readSecure(Settings settings, Setting<SecureString> setting) {
        // try-with-resources closes the SecureString after toString has copied its characters, so
        // the returned String outlives the closed value. An unset setting, whose default is null,
        // and an empty one both give null, so callers only ever test for null.
        try (SecureString v = setting.get(settings)) {
            return (v == null || v.length() <= 0) ? null : v.toString();
        }
    }

    // ---- settings-update consumers: build-or-disable + signature gates --------------

    /**
     * The effective settings for an update: node settings, then the cluster's persistent and transient
     * settings, then the update itself.
     */
    private static Settings effectiveSettings(Settings nodeSettings, ClusterService clusterService, Settings updated) {
        // Persistent and transient settings are taken from the cluster state at call time, so the
        // view holds everything already applied before the update is laid on top.
        return mergeEffectiveSettings(nodeSettings,
            clusterService.state().metadata().persistentSettings(),
            clusterService.state().metadata().transientSettings(),
            updated);
    }

    /** Layer order, lowest → highest: node settings, persistent settings, transient settings, then the
     * update's own values. */
    static Settings mergeEffectiveSettings(Settings nodeSettings, Settings persistent, Settings transientSettings,
                                           Settings updated) {
        // Each put overrides keys set by the earlier ones, so the update wins. Example: node
        // model=a, persistent model=b, transient unset, and an update with only dimension=768 give
        // model=b and dimension=768. The false argument leaves secure settings out of the copy.
        return Settings.builder()
            .put(nodeSettings, false)
            .put(persistent, false)
            .put(transientSettings, false)
            .put(updated, false)
            .build();
    }

    /**
     * Wrap a settings-update handler so a failing update is logged and the current configuration is
     * kept instead of the exception escaping the consumer. Virtual-machine errors still propagate.
     */
    static Consumer<Settings> guarded(Consumer<Settings> body) {
        // The returned lambda is what the cluster settings call, so the wrapped bodies below can
        // throw freely and the applier only ever sees a logged warning.
        return updated -> {
            try {
                body.accept(updated);
            } catch (VirtualMachineError e) {
                throw e;
            } catch (Exception | Error e) {
                // Logged at warn with the stack trace, after which the consumer just returns. Any
                // state the body had not yet changed stays as it was.
                logger.warn("memory settings-update consumer failed; keeping current configuration", e);
            }
        };
    }

    /**
     * Build the provider, degrading to a {@link DisabledEmbeddingProvider} on failure so the node still
     * starts. The disabled provider carries the provider name and the failure.
     */
    static EmbeddingProvider buildOrDisable(String providerName, Supplier<EmbeddingProvider> build) {
        // Used only at startup, where a failure must not stop the node. Hot-swaps go through
        // rebuildEmbeddingProviderQuietly instead, which keeps the previous provider rather than
        // disabling it.
        try {
            return build.get();
        } catch (VirtualMachineError e) {
            throw e;
        } catch (RuntimeException | Error e) {
            // The cast to MessageSupplier means the message is only formatted when error logging
            // is enabled. The exception is passed as well, so the full stack trace is kept.
            logger.error((MessageSupplier) () -> new ParameterizedMessage(
                "memory: embedding provider [{}] is configured but could not be built: {}. Memory is DISABLED so the node stays up; "
                    + "remember/recall fail with this reason until it is corrected. Fix the provider (bedrock: region; vertex: "
                    + "gcp_project/gcp_location; azure: endpoint), then it re-points automatically on the next settings update.",
                providerName, e.toString()), e);
            // The disabled provider carries the name and the cause. createComponents recognises it
            // with instanceof and skips its generic "no embedding model configured" startup
            // warning.
            return new DisabledEmbeddingProvider(providerName, e);
        }
    }

    /** {@link #buildOrDisable} analog for the chat LLM, which degrades to {@code null}. */
    static CompletionProvider buildCompletionProviderOrDisable(String providerName,
                                                               Supplier<CompletionProvider> build) {
        // Startup-only, like buildOrDisable. A null result means no CompletionLlmProvider wrapper
        // and no Distiller are created.
        try {
            return build.get();
        } catch (VirtualMachineError e) {
            throw e;
        } catch (RuntimeException | Error e) {
            logger.error((MessageSupplier) () -> new ParameterizedMessage(
                "memory: chat LLM provider [{}] is configured but could not be built: {}. Inference/distillation is DISABLED "
                    + "until it is corrected; it re-points on the next plugins.memory.llm.* update.",
                providerName, e.toString()), e);
            // A blank provider also yields null, so the rest of createComponents cannot tell a
            // rejected chat config from one that was never set.
            return null;
        }
    }

    /**
     * A signature of the non-secret embedding-provider config, so the settings-update consumer re-points
     * the provider only when a config value actually changed.
     */
    private static String embeddingConfigSignature(Settings s) {
        // Secure values are not part of the signature, so changing only a credential never
        // triggers a rebuild. Dimension is included: changing only 384 to 768 gives a new string
        // and a rebuild, while identical values give the same string and are skipped.
        return String.join("|",
            EMBEDDING_PROVIDER.get(s), EMBEDDING_ENDPOINT.get(s), EMBEDDING_MODEL.get(s),
            Integer.toString(EMBEDDING_DIMENSION.get(s)),
            EMBEDDING_REGION.get(s), EMBEDDING_GCP_PROJECT.get(s), EMBEDDING_GCP_LOCATION.get(s),
            EMBEDDING_AZURE_API_VERSION.get(s), EMBEDDING_AZURE_VISION_MODEL_VERSION.get(s));
    }

    /** The effective memory-chat Vertex project: {@link #LLM_GCP_PROJECT}, falling back to
     * {@link #EMBEDDING_GCP_PROJECT} when blank. */
    static String llmGcpProject(Settings s) {
        // Blank includes whitespace, so an LLM project of " " falls back to the embedding project
        // and one project serves both Vertex providers.
        String own = LLM_GCP_PROJECT.get(s);
        return (own == null || own.isBlank()) ? EMBEDDING_GCP_PROJECT.get(s) : own;
    }

    /** A signature of the non-secret chat-LLM config, so the settings-update consumer re-points the
     * provider only when a config value actually changed. */
    private static String llmConfigSignature(Settings s) {
        // The temperature is compared as its raw string, so "0.7" and "0.70" differ and trigger a
        // rebuild although they parse to the same value.
        return String.join("|",
            LLM_PROVIDER.get(s), LLM_REGION.get(s), LLM_MODEL.get(s), LLM_ENDPOINT.get(s),
            Integer.toString(LLM_MAX_TOKENS.get(s)),
            llmGcpProject(s),
            LLM_GCP_LOCATION.get(s),
            LLM_TEMPERATURE.get(s));
    }

    /** Translate a compliance profile name into a note policy — {@code none} maps to no policy at all
     * ({@code null}); other names resolve through {@link ComplianceProfile#fromWire}. */
    static CompliancePolicy auditNotePolicy(String profileName) {
        // Any RuntimeException from fromWire or from building the policy propagates. The two
        // update consumers below catch it and keep the policy they already had.
        ComplianceProfile profile = ComplianceProfile.fromWire(profileName);
        // NONE returns null rather than an empty policy, so AuditService and
        // ConversationComplianceService receive null to keep text verbatim.
        if (profile == ComplianceProfile.NONE) {
            return null;
        }
        // Every other profile is turned into a freshly built policy from its preset on each call,
        // so repeated updates never share a policy instance.
        return CompliancePolicy.forProfile(profile).build();
    }

    /** Rebuild the provider, or return {@code null} on an invalid config so the caller keeps the
     * previous provider. */
    static EmbeddingProvider rebuildEmbeddingProviderQuietly(String provider, String endpoint, String model, int dim,
                                                             String apiKey, String region, String accessKey,
                                                             String secretKey, String sessionToken,
                                                             String gcpProject, String gcpLocation, String gcpAccessToken,
                                                             String azureApiVersion, String azureApiKey,
                                                             String azureVisionModelVersion) {
        // Takes the same arguments as selectEmbeddingProvider. On any RuntimeException or non-VM
        // Error it logs and returns null, and the embedding update consumer then leaves both the
        // encoder and its stored signature untouched.
        try {
            return selectEmbeddingProvider(provider, endpoint, model, dim, apiKey, region, accessKey, secretKey,
                sessionToken, gcpProject, gcpLocation, gcpAccessToken,
                azureApiVersion, azureApiKey, azureVisionModelVersion);
        } catch (VirtualMachineError e) {
            throw e;
        } catch (RuntimeException | Error e) {
            // Logs only the message, without a stack trace, and names the resolved provider, so
            // the warning reads bedrock even when the setting said Bedrock.
            logger.warn("memory: embedding provider [{}] is configured but could not be rebuilt ({}); keeping the current "
                    + "provider. Memory recall may FAIL until this is corrected — verify the provider's required settings "
                    + "(bedrock: region; vertex: gcp_project/gcp_location; azure: endpoint).",
                resolveProvider(provider, endpoint), e.getMessage());
            return null;
        }
    }

    /** Rebuild the chat-LLM provider, folding any invalid combo to {@code null} rather than propagating. */
    static CompletionProvider rebuildCompletionProviderQuietly(String provider, String region, String model,
                                                               String endpoint, int maxTokens,
                                                               String accessKey, String secretKey, String sessionToken) {
        // Fills the GCP project, location, access token and API key with null and delegates
        // through the twelve-argument overload, which ends with a null temperature.
        return rebuildCompletionProviderQuietly(provider, region, model, endpoint, maxTokens, accessKey,
            secretKey, sessionToken, null, null, null, null);
    }

    /** Rebuild overload without temperature. */
    static CompletionProvider rebuildCompletionProviderQuietly(String provider, String region, String model,
                                                               String endpoint, int maxTokens,
                                                               String accessKey, String secretKey, String sessionToken,
                                                               String gcpProject, String gcpLocation, String gcpAccessToken,
                                                               String apiKey) {
        // Adds a null temperature and delegates, so the rebuilt provider keeps its backend
        // default.
        return rebuildCompletionProviderQuietly(provider, region, model, endpoint, maxTokens, accessKey,
            secretKey, sessionToken, gcpProject, gcpLocation, gcpAccessToken, apiKey, null);
    }

    /** Rebuild the chat-LLM provider, folding any invalid combo to {@code null} (chat disabled) rather
     * than propagating. */
    static CompletionProvider rebuildCompletionProviderQuietly(String provider, String region, String model,
                                                               String endpoint, int maxTokens,
                                                               String accessKey, String secretKey, String sessionToken,
                                                               String gcpProject, String gcpLocation, String gcpAccessToken,
                                                               String apiKey, Double temperature) {
        // Every failure becomes null, which the chat update consumer treats as chat off: it
        // installs a null distiller and chat model and closes the previous provider.
        try {
            return selectCompletionProvider(provider, region, model, endpoint, maxTokens, accessKey,
                secretKey, sessionToken, gcpProject, gcpLocation, gcpAccessToken, apiKey, temperature);
        } catch (VirtualMachineError e) {
            throw e;
        } catch (RuntimeException | Error e) {
            // Logged at debug only, so a rejected update can turn chat off without a warn-level
            // line. Provider and region are included, but none of the secret arguments is logged.
            logger.debug("memory: disabling chat LLM — skipping hot-swap on an invalid/incomplete llm settings update "
                + "(provider=[{}] region=[{}]): {}", provider, region, e.toString());
            return null;
        }
    }

    /** Close a previous embedding provider on hot-swap, if it is closeable; a failed close is only logged. */
    private static void closeQuietly(EmbeddingProvider provider) {
        // The pattern match on AutoCloseable skips both non-closeable providers and null. A failed
        // close is logged and not rethrown, so the swap in the update consumer still completes.
        if (provider instanceof AutoCloseable c) {
            try {
                c.close();
            } catch (Exception e) {
                logger.warn("failed to close previous memory embedding provider [{}]: {}", provider.name(), e.toString());
            }
        }
    }

    /** Close a previous chat-LLM provider on hot-swap (failure-tolerant). */
    private static void closeQuietly(CompletionProvider provider) {
        // CompletionProvider is closed directly, so only null needs a guard. activeLlm[0] is null
        // whenever chat was off before the update.
        if (provider != null) {
            try {
                provider.close();
            } catch (Exception e) {
                logger.warn("failed to close previous memory chat provider [{}]: {}", provider.modelId(), e.toString());
            }
        }
    }

    /** Log the active embedder at startup, per provider (or that it is disabled). */
    private static void logStartup(String resolved, String endpoint, String model, String region, String gcpProject,
                                   String gcpLocation, String azureApiVersion, int dim) {
        // Picks one log line per resolved name, and the bedrock and vertex lines print <default>
        // for a blank endpoint override. A name with no case here, disabled among them, lands in
        // the default warning.
        switch (resolved) {
            case "http" -> logger.info("memory embedder: HTTP endpoint (endpoint={}, model={}, dimension={})",
                endpoint, model, dim);
            case "bedrock" -> logger.info("memory embedder: AWS Bedrock (region={}, model={}, endpointOverride={}, dimension={})",
                region, model, (endpoint == null || endpoint.isBlank()) ? "<default>" : endpoint, dim);
            case "vertex" -> logger.info("memory embedder: GCP Vertex AI (project={}, location={}, model={}, endpointOverride={}, dimension={})",
                gcpProject, gcpLocation, model, (endpoint == null || endpoint.isBlank()) ? "<default>" : endpoint, dim);
            case "azure" -> logger.info("memory embedder: Azure OpenAI (endpoint={}, deployment={}, apiVersion={}, dimension={})",
                endpoint, model, azureApiVersion, dim);
            // Prints a fixed model id literal rather than the model setting, which the hashing
            // provider never receives.
            case "hashing" -> logger.info("memory embedder: hashing (non-semantic, dev/CI) (model_id={}, dimension={})",
                "hashing-v1", dim);
            default -> logger.warn("memory embedder: DISABLED — no embedding model configured. "
                + "Memory remember/recall will fail until "
                + "plugins.memory.embedding.provider is set (bedrock, vertex, azure, or http), or set to \"hashing\" for "
                + "non-semantic dev/CI use.");
        }
    }

    /** Log a hot-swapped embedder, with a dimension warning for real providers. */
    private static void logSwitch(String resolved, String endpoint, String model, String region, String gcpProject,
                                  String gcpLocation, String azureApiVersion, int dim) {
        // Like logStartup, but for a hot-swap: each real provider also gets a warning that the new
        // model must emit the configured dimension. The dimension shown is the merged setting, not
        // the rebuilt provider's own value.
        switch (resolved) {
            case "http" -> {
                logger.info("memory embedder switched: HTTP endpoint (endpoint={}, model={}, dimension={})", endpoint, model, dim);
                logger.warn("memory embedder now points at model [{}] on [{}]; embeds will fail if it does not emit dimension {} "
                    + "(the dimension locked into the long-term index at creation)", model, endpoint, dim);
            }
            case "bedrock" -> {
                logger.info("memory embedder switched: AWS Bedrock (region={}, model={}, dimension={})", region, model, dim);
                logger.warn("memory embedder now points at Bedrock model [{}] in region [{}]; embeds will fail if it does not "
                    + "emit dimension {} (the dimension locked into the long-term index at creation)", model, region, dim);
            }
            case "vertex" -> {
                logger.info("memory embedder switched: GCP Vertex AI (project={}, location={}, model={}, dimension={})",
                    gcpProject, gcpLocation, model, dim);
                logger.warn("memory embedder now points at Vertex model [{}] in project [{}] location [{}]; embeds will fail if it "
                    + "does not emit dimension {} (the dimension locked into the long-term index at creation)", model, gcpProject, gcpLocation, dim);
            }
            case "azure" -> {
                logger.info("memory embedder switched: Azure OpenAI (endpoint={}, deployment={}, apiVersion={}, dimension={})",
                    endpoint, model, azureApiVersion, dim);
                logger.warn("memory embedder now points at Azure OpenAI deployment [{}] on [{}]; embeds will fail if it does not "
                    + "emit dimension {} (the dimension locked into the long-term index at creation)", model, endpoint, dim);
            }
            case "hashing" -> logger.info("memory embedder switched: hashing (non-semantic, dev/CI) (model_id={}, dimension={})",
                "hashing-v1", dim);
            default -> logger.warn("memory embedder switched: DISABLED — no embedding model configured; memory remember/recall "
                + "will fail until a provider is set.");
        }
    }

    /**
     * Runs at node start and builds everything from environment.settings(). The embedder, encoder
     * and store come first, then the org, user and usage stores and the registry, then the
     * services, schedulers, chat LLM, curation and learning, and last the tool factories and
     * conversation stores. For each dynamic value, the startup reading comes first and its
     * consumer is registered right after, so every holder has a value before any update arrives.
     * Secure values are read only here and captured by the rebuild lambdas.
     */
    @Override
    public Collection<Object> createComponents(Client client,
                                               ClusterService clusterService,
                                               ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService,
                                               ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry,
                                               Environment environment,
                                               NodeEnvironment nodeEnvironment,
                                               NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        // Assemble the embedder from settings at startup; the settings-update consumer below rebuilds it
        // on change.
        final Settings settings = environment.settings();
        final String initEndpoint = EMBEDDING_ENDPOINT.get(settings);
        final String initModel = EMBEDDING_MODEL.get(settings);
        final String initProvider = EMBEDDING_PROVIDER.get(settings);
        final String initRegion = EMBEDDING_REGION.get(settings);
        final String initGcpProject = EMBEDDING_GCP_PROJECT.get(settings);
        final String initGcpLocation = EMBEDDING_GCP_LOCATION.get(settings);
        final String initAzureApiVersion = EMBEDDING_AZURE_API_VERSION.get(settings);
        final String initAzureVisionModelVersion = EMBEDDING_AZURE_VISION_MODEL_VERSION.get(settings);
        final int dim = EMBEDDING_DIMENSION.get(settings);
        final String apiKey = readSecure(settings, EMBEDDING_API_KEY);
        final String accessKey = readSecure(settings, EMBEDDING_AWS_ACCESS_KEY);
        final String secretKey = readSecure(settings, EMBEDDING_AWS_SECRET_KEY);
        final String sessionToken = readSecure(settings, EMBEDDING_AWS_SESSION_TOKEN);
        final String gcpAccessToken = readSecure(settings, EMBEDDING_GCP_ACCESS_TOKEN);
        final String azureApiKey = readSecure(settings, EMBEDDING_AZURE_API_KEY);
        // The resolved name is computed separately so buildOrDisable can name the provider even
        // when selection throws. The lambda defers construction into buildOrDisable's try block.
        final EmbeddingProvider embeddingProvider = buildOrDisable(resolveProvider(initProvider, initEndpoint), () ->
            selectEmbeddingProvider(initProvider, initEndpoint, initModel, dim, apiKey,
                initRegion, accessKey, secretKey, sessionToken, initGcpProject, initGcpLocation, gcpAccessToken,
                initAzureApiVersion, azureApiKey, initAzureVisionModelVersion));
        // don't re-log the degraded DISABLED boot as "no embedding model configured" when the config
        // was present but rejected — buildOrDisable already logged the rejection with its reason
        if (!(embeddingProvider instanceof DisabledEmbeddingProvider)
                || "disabled".equals(resolveProvider(initProvider, initEndpoint))) {
            logStartup(resolveProvider(initProvider, initEndpoint), initEndpoint, initModel, initRegion, initGcpProject, initGcpLocation,
                initAzureApiVersion, dim);
        }
        // One shared token-usage counter, flushed to the usage store on a timer (below).
        final UsageMetrics usageMetrics = new UsageMetrics();
        // The encoder holds the current provider, replaced later through setProvider, and feeds
        // token counts into the shared usageMetrics that the 60-second flush drains.
        final Encoder encoder = new Encoder(embeddingProvider, threadPool, usageMetrics);
        // The active provider slot (a 1-element holder so the update consumer can swap it), used to close
        // the replaced provider on a re-point.
        final EmbeddingProvider[] activeEmbeddingProvider = {embeddingProvider};
        // The write-refresh policy: a mutable holder the store reads per call, updated dynamically.
        final AtomicReference<WriteRequest.RefreshPolicy> writeRefresh =
            new AtomicReference<>(MemoryStore.parseRefreshOverride(WRITE_REFRESH.get(settings)));
        // The validator on WRITE_REFRESH already ran parseRefreshOverride, so this parse sees only
        // values it has accepted before.
        clusterService.getClusterSettings().addSettingsUpdateConsumer(WRITE_REFRESH,
            value -> writeRefresh.set(MemoryStore.parseRefreshOverride(value)));
        // The store gets writeRefresh::get rather than the current policy, so it picks up a
        // refresh change on its next write without being rebuilt.
        final MemoryStore store = new MemoryStore(client, clusterService, writeRefresh::get);
        // The long-term vector-index encoding: seed the store from settings, then follow a dynamic update.
        store.setVectorEncoding(LONG_TERM_VECTOR_ENCODING.get(settings));
        // Encoding and oversample are set from the startup settings here, then kept current by the
        // two consumers registered on the next lines.
        store.setRescoreOversample(LONG_TERM_RESCORE_OVERSAMPLE.get(settings));
        clusterService.getClusterSettings().addSettingsUpdateConsumer(LONG_TERM_VECTOR_ENCODING, store::setVectorEncoding);
        clusterService.getClusterSettings().addSettingsUpdateConsumer(LONG_TERM_RESCORE_OVERSAMPLE, store::setRescoreOversample);
        // Org and user records are written with IMMEDIATE refresh, so a record just written is
        // visible to the next search.
        final OrgStore orgStore = new OrgStore(client, clusterService, WriteRequest.RefreshPolicy.IMMEDIATE);
        final UserStore userStore =
            new UserStore(client, clusterService, WriteRequest.RefreshPolicy.IMMEDIATE);
        // The encoder registry: the settings-backed default encoder plus the org/user tiers, sharing the
        // boot credentials and the current embedding defaults.
        final EncoderRegistry.SharedCredentials sharedCredentials = new EncoderRegistry.SharedCredentials(
            apiKey, accessKey, secretKey, sessionToken, gcpAccessToken, azureApiKey);
        // The registry wraps the default encoder and reaches the org and user tiers through
        // orgStore and userStore. Its defaults take encoder.modelId() and encoder.dimension()
        // rather than raw settings, and its shared credentials are the boot-time secure values.
        final EncoderRegistry encoderRegistry = new EncoderRegistry(encoder, orgStore, userStore, threadPool,
            sharedCredentials,
            new EncoderRegistry.EmbeddingDefaults(initProvider, initEndpoint, encoder.modelId(), encoder.dimension(),
                initRegion, initGcpProject, initGcpLocation, initAzureApiVersion, initAzureVisionModelVersion),
            usageMetrics);
        // The node-local usage counter is drained every 60s and accumulated into the usage store.
        final UsageStore usageStore = new UsageStore(client, clusterService, WriteRequest.RefreshPolicy.IMMEDIATE);
        final UsageService usageService = new UsageService(store, usageStore, usageMetrics, orgStore);
        // Runs with a fixed 60-second delay on the generic pool: it drains the node-local counter
        // and adds the drained amount to the usage store, stamped with the current wall-clock
        // millis. Success does nothing, and a failure is only logged, so the schedule keeps
        // running.
        threadPool.scheduleWithFixedDelay(() ->
            usageStore.accumulate(usageMetrics.drain(), System.currentTimeMillis(), ActionListener.wrap(
                r -> {},
                e -> logger.warn("memory: usage-counter flush failed: {}", e.toString()))),
            TimeValue.timeValueSeconds(60), "generic");
        // Rebuild + re-point the embedder on a change of the embedding-model settings. Gated on a
        // signature change, so it rebuilds at most once per genuine config change. A bad setting change
        // is folded to null and the previous provider keeps serving.
        final String[] lastEmbeddingSig = { embeddingConfigSignature(settings) };
        // Registered for the nine non-secret embedding keys, so a change to any of them calls the
        // lambda. guarded keeps an unexpected exception from reaching the settings applier.
        clusterService.getClusterSettings().addSettingsUpdateConsumer(guarded((final Settings rawUpdated) -> {
            // `rawUpdated` is only the delta; read from the fully-merged view so untouched keys keep
            // their current values.
            final Settings updated = effectiveSettings(settings, clusterService, rawUpdated);
            final String newSig = embeddingConfigSignature(updated);
            // Compared with the last applied signature, an update that leaves all nine values
            // unchanged causes no rebuild and no close.
            if (newSig.equals(lastEmbeddingSig[0])) {
                return; // an unrelated update redelivered the embedding keys — don't rebuild
            }
            final String newProvider = EMBEDDING_PROVIDER.get(updated);
            final String newEndpoint = EMBEDDING_ENDPOINT.get(updated);
            final String newModel = EMBEDDING_MODEL.get(updated);
            final String newRegion = EMBEDDING_REGION.get(updated);
            final String newGcpProject = EMBEDDING_GCP_PROJECT.get(updated);
            final String newGcpLocation = EMBEDDING_GCP_LOCATION.get(updated);
            final String newAzureApiVersion = EMBEDDING_AZURE_API_VERSION.get(updated);
            final String newAzureVisionModelVersion = EMBEDDING_AZURE_VISION_MODEL_VERSION.get(updated);
            final int newDim = EMBEDDING_DIMENSION.get(updated);
            // Rebuilds with the merged non-secret values but with the secure values captured at
            // startup: apiKey, accessKey, secretKey, sessionToken, gcpAccessToken and azureApiKey.
            final EmbeddingProvider rebuilt = rebuildEmbeddingProviderQuietly(newProvider, newEndpoint, newModel, newDim, apiKey,
                newRegion, accessKey, secretKey, sessionToken, newGcpProject, newGcpLocation, gcpAccessToken,
                newAzureApiVersion, azureApiKey, newAzureVisionModelVersion);
            // The signature is not advanced on failure, so sending the same rejected values again
            // retries the rebuild instead of being skipped as unchanged.
            if (rebuilt == null) {
                return; // invalid config — keep the previous, still-working provider
            }
            // The signature advances only once a provider exists. Then the encoder switches before
            // the old provider is closed, so anything that reads the encoder's provider after
            // setProvider gets the rebuilt one. The slot finally tracks the rebuilt provider so
            // the next swap closes it.
            lastEmbeddingSig[0] = newSig;
            encoder.setProvider(rebuilt);
            closeQuietly(activeEmbeddingProvider[0]);
            activeEmbeddingProvider[0] = rebuilt;
            // Refresh the registry's embedding defaults to the new provider.
            encoderRegistry.updateDefaults(new EncoderRegistry.EmbeddingDefaults(
                newProvider, newEndpoint, rebuilt.modelId(), rebuilt.dimension(),
                newRegion, newGcpProject, newGcpLocation, newAzureApiVersion, newAzureVisionModelVersion));
            // The log names the resolved provider, so a blank provider with an endpoint is
            // reported as http. The registry defaults just above take their model id and dimension
            // from the rebuilt provider itself.
            final String resolved = resolveProvider(newProvider, newEndpoint);
            logSwitch(resolved, newEndpoint, newModel, newRegion, newGcpProject, newGcpLocation, newAzureApiVersion, newDim);
        }), List.of(EMBEDDING_PROVIDER, EMBEDDING_ENDPOINT, EMBEDDING_MODEL, EMBEDDING_REGION, EMBEDDING_GCP_PROJECT,
            EMBEDDING_GCP_LOCATION, EMBEDDING_AZURE_API_VERSION, EMBEDDING_AZURE_VISION_MODEL_VERSION,
            EMBEDDING_DIMENSION));
        // Re-point tenancy config from the settings being applied.
        final MemoryTenancyConfigHolder tenancyConfigHolder = new MemoryTenancyConfigHolder(new MemoryTenancyConfig(
            TENANCY_ORG_ATTRIBUTE.get(settings), TENANCY_ORG_BACKEND_ROLE_PREFIX.get(settings), TENANCY_REQUIRE_ORG.get(settings)));
        // Any change to one of the three keys builds a fresh MemoryTenancyConfig from all three.
        // It is swapped into the same holder the conversation stores receive further down, so they
        // follow without re-init.
        clusterService.getClusterSettings().addSettingsUpdateConsumer((final Settings updated) -> tenancyConfigHolder.set(
            new MemoryTenancyConfig(TENANCY_ORG_ATTRIBUTE.get(updated), TENANCY_ORG_BACKEND_ROLE_PREFIX.get(updated),
                TENANCY_REQUIRE_ORG.get(updated))),
            List.of(TENANCY_ORG_ATTRIBUTE, TENANCY_ORG_BACKEND_ROLE_PREFIX, TENANCY_REQUIRE_ORG));
        // Seeded with the startup half-life. recallDecay::set replaces the value on each update,
        // and the holder is returned as a component.
        final RecallDecayHolder recallDecay =
            new RecallDecayHolder(RECALL_DECAY_HALF_LIFE_DAYS.get(settings));
        clusterService.getClusterSettings().addSettingsUpdateConsumer(RECALL_DECAY_HALF_LIFE_DAYS, recallDecay::set);
        // The Java API over the store and the encoder registry.
        memoryService = new MemoryService(store, encoderRegistry);
        // Shares the store and encoder registry with MemoryService, so embedder swaps made through
        // the encoder reach both.
        final RailsService railsService = new RailsService(store, encoderRegistry);
        // One holder carries enabled, record_reads and retention_days together, and its consumer
        // replaces all three at once. The audit purge below reads this holder on every run.
        final AuditConfigHolder auditConfigHolder = new AuditConfigHolder(new AuditConfig(
            AUDIT_ENABLED.get(settings), AUDIT_RECORD_READS.get(settings), AUDIT_RETENTION_DAYS.get(settings)));
        clusterService.getClusterSettings().addSettingsUpdateConsumer((final Settings updated) -> auditConfigHolder.set(
            new AuditConfig(AUDIT_ENABLED.get(updated), AUDIT_RECORD_READS.get(updated), AUDIT_RETENTION_DAYS.get(updated))),
            List.of(AUDIT_ENABLED, AUDIT_RECORD_READS, AUDIT_RETENTION_DAYS));
        // The service is built over the holder rather than a fixed AuditConfig, so toggling audit
        // settings does not require building a new service.
        final AuditService auditService = new AuditService(store, auditConfigHolder);
        // The audit note policy: initialized from settings, re-pointed on update; an invalid profile
        // name keeps the current policy.
        auditService.setNotePolicy(auditNotePolicy(AUDIT_REDACT_PROFILE.get(settings)));
        // Not wrapped in guarded. This try/catch handles a RuntimeException from auditNotePolicy
        // by logging it and leaving the previous policy on the service.
        clusterService.getClusterSettings().addSettingsUpdateConsumer((final Settings updated) -> {
            try {
                auditService.setNotePolicy(auditNotePolicy(AUDIT_REDACT_PROFILE.get(updated)));
            } catch (RuntimeException e) {
                logger.warn("memory: keeping the current audit redaction policy on an invalid redact_profile update: {}",
                    e.toString());
            }
        }, List.of(AUDIT_REDACT_PROFILE));

        // Agent conversations: the compliance policy and exemptions for conversation messages, dynamic
        // like the audit profile above.
        final ConversationComplianceService conversationCompliance =
            new ConversationComplianceService(client.threadPool().getThreadContext());
        // Uses the same profile-to-policy mapping as audit notes, so none means conversation text
        // is kept verbatim. This startup call has no try/catch, unlike the consumer below.
        conversationCompliance.setPolicy(auditNotePolicy(CONVERSATION_REDACT_PROFILE.get(settings)));
        // Same recovery as the audit consumer: a rejected profile name is logged and the current
        // conversation policy stays.
        clusterService.getClusterSettings().addSettingsUpdateConsumer((final Settings updated) -> {
            try {
                conversationCompliance.setPolicy(auditNotePolicy(CONVERSATION_REDACT_PROFILE.get(updated)));
            } catch (RuntimeException e) {
                logger.warn("memory: keeping the current conversation redaction policy on an invalid "
                    + "redact_profile update: {}", e.toString());
            }
        }, List.of(CONVERSATION_REDACT_PROFILE));
        // Set.copyOf gives an unmodifiable set and collapses duplicates, so roles [auditor,
        // auditor] become {auditor}. It throws on a null element.
        conversationCompliance.setExemptRoles(Set.copyOf(CONVERSATION_REDACT_EXEMPT_ROLES.get(settings)));
        conversationCompliance.setExemptBackendRoles(
            Set.copyOf(CONVERSATION_REDACT_EXEMPT_BACKEND_ROLES.get(settings)));
        conversationCompliance.setExemptWhenNoIdentity(CONVERSATION_REDACT_EXEMPT_WHEN_NO_IDENTITY.get(settings));
        // Each exemption has its own consumer, and the list is copied into a set again, so the
        // service is never handed the list instance from the settings.
        clusterService.getClusterSettings().addSettingsUpdateConsumer(CONVERSATION_REDACT_EXEMPT_ROLES,
            v -> conversationCompliance.setExemptRoles(Set.copyOf(v)));
        clusterService.getClusterSettings().addSettingsUpdateConsumer(CONVERSATION_REDACT_EXEMPT_BACKEND_ROLES,
            v -> conversationCompliance.setExemptBackendRoles(Set.copyOf(v)));
        clusterService.getClusterSettings().addSettingsUpdateConsumer(CONVERSATION_REDACT_EXEMPT_WHEN_NO_IDENTITY,
            conversationCompliance::setExemptWhenNoIdentity);

        // The audit retention sweep: every 6 hours, purge audit records older than the configured
        // retention, only while audit is enabled and the retention is positive.
        threadPool.scheduleWithFixedDelay(() -> {
            // Reads the holder on every run, every 6 hours, so enabling audit or changing
            // retention_days takes effect at the next run without rescheduling. Unlike relayout
            // and retention below, nothing here checks for the elected cluster manager.
            final AuditConfig cfg = auditConfigHolder.get();
            // Zero or negative retention skips the purge, as does audit being off. The setting has
            // no minimum, so negative values can reach this check.
            if (!cfg.enabled() || cfg.retentionDays() <= 0) {
                return;
            }
            // The long multiplier widens retentionDays before multiplying, which avoids int
            // overflow. Example: 365 days × 86,400,000 ms = 31,536,000,000 ms, so the cutoff lies
            // 365 days before now.
            final long cutoff = System.currentTimeMillis() - cfg.retentionDays() * 86_400_000L;
            // The purge runs asynchronously. The removed count is logged at debug and a failure at
            // warn, and neither affects the next scheduled run.
            store.purgeAuditOlderThan(cutoff, ActionListener.wrap(
                removed -> logger.debug("memory audit retention purge removed {} record(s) older than {} day(s)", removed, cfg.retentionDays()),
                e -> logger.warn("memory audit retention purge failed: {}", e.toString())));
        }, TimeValue.timeValueHours(6), "generic");

        // Re-layout scheduler, run only on the elected cluster manager.
        final RelayoutService relayout = new RelayoutService(store, memoryService.encoders(), clusterService);
        // Scheduled on every node, but each tick checks the current cluster state and only the
        // elected cluster manager calls relayout.tick(). The interval is read once from
        // MemoryLayout.RELAYOUT_INTERVAL, so changing it needs a restart.
        threadPool.scheduleWithFixedDelay(() -> {
            if (clusterService.state().nodes().isLocalNodeElectedClusterManager()) {
                relayout.tick();
            }
        }, MemoryLayout.RELAYOUT_INTERVAL.get(settings), "generic");

        // Retention / prune sweep, run only on the elected cluster manager, reading the effective
        // retention config on each pass.
        final RetentionService retention = new RetentionService(store,
            () -> retentionConfig(MemoryLayout.effective(clusterService.getSettings(), clusterService.state())));
        // Uses the same elected-manager gate as relayout. RETENTION_INTERVAL is read once here,
        // while the supplier passed above rebuilds retentionConfig from
        // MemoryLayout.effective(...) whenever the service calls it.
        threadPool.scheduleWithFixedDelay(() -> {
            if (clusterService.state().nodes().isLocalNodeElectedClusterManager()) {
                retention.tick();
            }
        }, RETENTION_INTERVAL.get(settings), "generic");

        // The chat-LLM provider (default off: a blank provider leaves it null). A failed build degrades
        // to null so an invalid chat config does not break startup.
        final String llmProviderName = LLM_PROVIDER.get(settings);
        // Startup reads for the chat LLM. The five secure values below are captured here and
        // reused by every later chat rebuild, just like the embedding credentials.
        final int llmMaxTokens = LLM_MAX_TOKENS.get(settings);
        final String llmAccessKey = readSecure(settings, LLM_AWS_ACCESS_KEY);
        final String llmSecretKey = readSecure(settings, LLM_AWS_SECRET_KEY);
        final String llmSessionToken = readSecure(settings, LLM_AWS_SESSION_TOKEN);
        final String llmGcpAccessToken = readSecure(settings, LLM_GCP_ACCESS_TOKEN);
        final String llmApiKey = readSecure(settings, LLM_API_KEY);
        // Construction is deferred into buildCompletionProviderOrDisable, so a missing model or an
        // unknown provider name yields null instead of failing createComponents. The GCP project
        // passes through llmGcpProject, falling back to the embedding project.
        final CompletionProvider initialLlmProvider = buildCompletionProviderOrDisable(llmProviderName, () ->
            selectCompletionProvider(llmProviderName, LLM_REGION.get(settings), LLM_MODEL.get(settings),
                LLM_ENDPOINT.get(settings), llmMaxTokens,
                llmAccessKey, llmSecretKey, llmSessionToken,
                llmGcpProject(settings), LLM_GCP_LOCATION.get(settings), llmGcpAccessToken, llmApiKey,
                parseLlmTemperature(LLM_TEMPERATURE.get(settings))));
        // A built provider is wrapped with the thread pool into a CompletionLlmProvider; null
        // stays null.
        CompletionLlmProvider llmProvider = initialLlmProvider == null ? null : new CompletionLlmProvider(initialLlmProvider, threadPool);
        // A Distiller is installed only when a chat provider was built. It joins the store, the
        // encoder registry and the wrapped provider.
        if (llmProvider != null) {
            memoryService.setDistiller(new Distiller(store, encoderRegistry, llmProvider));
        }
        // The chat-LLM holder; the settings-update consumer below re-points it.
        final ChatModelHolder chatModel = new ChatModelHolder(llmProvider);
        // Hold the current provider so an update closes exactly the provider it replaced.
        final CompletionProvider[] activeLlm = { initialLlmProvider };
        // RollupService reads the chat model through the holder, so it follows the re-points below.
        final RollupService rollupService =
            new RollupService(store, encoderRegistry, chatModel, RollupService.DEFAULT_MIN_SOURCES);
        // Rebuild + re-point the chat LLM on a change of the llm settings, gated on a signature change.
        // An invalid config rebuilds to null, which disables the chat LLM until the next change.
        final String[] lastLlmSig = { llmConfigSignature(settings) };
        // Follows the embedding consumer's pattern of merging the delta, comparing signatures and
        // rebuilding. The difference is that a null rebuild is accepted and means chat off, rather
        // than a reason to keep the old provider.
        clusterService.getClusterSettings().addSettingsUpdateConsumer(guarded((final Settings rawUpdated) -> {
            // Reading from the merged view keeps untouched LLM keys at their current values
            // instead of their defaults.
            final Settings updated = effectiveSettings(settings, clusterService, rawUpdated);
            final String newSig = llmConfigSignature(updated);
            // An equal signature means none of the eight values it covers changed (the project as
            // the chat provider sees it), so nothing is rebuilt or closed.
            if (newSig.equals(lastLlmSig[0])) {
                return;
            }
            // The signature advances before the rebuild, so a failing config counts as applied.
            // Sending the same values again is then skipped, and chat stays off until some LLM
            // value differs.
            lastLlmSig[0] = newSig;
            // The temperature is parsed from the merged string, which the LLM_TEMPERATURE
            // validator has already accepted. It yields a number in [0, 2] or null.
            final CompletionProvider rebuilt = rebuildCompletionProviderQuietly(LLM_PROVIDER.get(updated),
                LLM_REGION.get(updated), LLM_MODEL.get(updated),
                LLM_ENDPOINT.get(updated), LLM_MAX_TOKENS.get(updated),
                llmAccessKey, llmSecretKey, llmSessionToken, llmGcpProject(updated),
                LLM_GCP_LOCATION.get(updated), llmGcpAccessToken, llmApiKey,
                parseLlmTemperature(LLM_TEMPERATURE.get(updated)));
            // Only a non-null provider is wrapped. The distiller and the chat holder are then set
            // to match, including to null.
            final CompletionLlmProvider rebuiltLlm = rebuilt == null ? null : new CompletionLlmProvider(rebuilt, threadPool);
            // A new Distiller is built around the new wrapper rather than the old one being
            // changed; null clears it when chat is off.
            memoryService.setDistiller(rebuiltLlm == null ? null : new Distiller(store, encoderRegistry, rebuiltLlm));
            // CurateService, LearnService and RollupService were given this holder, so re-pointing
            // it switches them to the new model without rebuilding any of them.
            chatModel.set(rebuiltLlm);
            // The old provider is closed only after the distiller and chat holder point elsewhere.
            // The slot is then updated so the next swap closes this provider.
            closeQuietly(activeLlm[0]);
            activeLlm[0] = rebuilt;
            // The merged provider and model are logged even when rebuilt is null, so a rejected
            // config produces the same info line as a working one. The reason only appears in the
            // debug line from rebuildCompletionProviderQuietly.
            logger.info("memory chat LLM re-pointed: provider=[{}] model=[{}]", LLM_PROVIDER.get(updated),
                LLM_MODEL.get(updated));
        }), List.of(LLM_PROVIDER, LLM_MODEL, LLM_REGION, LLM_ENDPOINT, LLM_MAX_TOKENS, LLM_GCP_PROJECT,
            LLM_GCP_LOCATION, LLM_TEMPERATURE, EMBEDDING_GCP_PROJECT));

        // The curation service and its style-profile store.
        final CurateProfileStore curateProfiles =
            new CurateProfileStore(client, clusterService, WriteRequest.RefreshPolicy.IMMEDIATE);
        // Curation gets the ChatModelHolder rather than a provider, so it follows chat re-points
        // without being rebuilt.
        final CurateService curateService =
            new CurateService(memoryService, curateProfiles, chatModel, auditService);
        // The async learn service: a job store plus limits read live from the cluster settings.
        final LearnJobStore learnJobs =
            new LearnJobStore(client, clusterService, () -> WriteRequest.RefreshPolicy.NONE);
        // The Limits supplier reads the five learn caps from the cluster settings on each call, so
        // their updates need no consumer. The extractor gets a supplier of the volatile
        // ingestService, which is null until getProcessors has run.
        final LearnService learnService = new LearnService(
            memoryService, curateService, curateProfiles, chatModel, auditService, learnJobs,
            new LearnExtractor(() -> ingestService, client), clusterService,
            CurateService.memoryWriter(memoryService),
            () -> new LearnService.Limits(
                clusterService.getClusterSettings().get(LEARN_MAX_CALLS_PER_JOB),
                clusterService.getClusterSettings().get(LEARN_MAX_CALLS_PER_ORG_PER_DAY),
                clusterService.getClusterSettings().get(LEARN_MAX_RUNNING_PER_NODE),
                clusterService.getClusterSettings().get(LEARN_HEARTBEAT_TIMEOUT),
                clusterService.getClusterSettings().get(LEARN_MAX_DOCUMENTS)),
            System::currentTimeMillis);

        // Wire the model-facing tools' client.
        MemoryRecallTool.Factory.getInstance().init(client);
        // Like the recall tool on the line above, each tool factory is a singleton reached through
        // getInstance() and receives the node client here.
        MemoryRememberTool.Factory.getInstance().init(client);
        MemoryForgetTool.Factory.getInstance().init(client);
        MemoryDriftTool.Factory.getInstance().init(client);
        MemoryRollupTool.Factory.getInstance().init(client);
        MemoryCurateTool.Factory.getInstance().init(client);
        MemoryLearnTool.Factory.getInstance().init(client);
        MemoryLearnStatusTool.Factory.getInstance().init(client);
        MemoryLearnCancelTool.Factory.getInstance().init(client);
        // Gets the memory store, the thread context and the tenancy holder, so tenancy changes
        // reach it through the holder.
        WorkingConversationStore.getInstance().init(store, client.threadPool().getThreadContext(), tenancyConfigHolder);
        // The default org stamped onto migrated conversations that carry none.
        final String migrationDefaultOrg = MLCommonsSettings.MEMORY_MIGRATION_DEFAULT_ORG.get(settings);
        // Also gets the conversation compliance service and a supplier of the default org. That
        // value was read once at startup, so a later change to it is not seen here.
        MemoryDurableConversationStore.getInstance().init(store, client.threadPool().getThreadContext(),
            tenancyConfigHolder, conversationCompliance, () -> migrationDefaultOrg);
        // Published only after init, so anything that fetches the store from
        // DurableConversationStoreHolder gets an instance that is already wired.
        DurableConversationStoreHolder.set(
            MemoryDurableConversationStore.getInstance());

        // Register the memory MCP tools; the registrar listens to cluster state changes.
        final MemoryMcpToolRegistrar mcpToolRegistrar = new MemoryMcpToolRegistrar(client, clusterService, clusterService.getClusterSettings());
        // Added as a cluster-state listener, so the registrar is notified of every cluster state
        // change from here on.
        clusterService.addListener(mcpToolRegistrar);

        // The node registers these objects as components, which is how the transport actions
        // receive them. List.of rejects null, so a value that may be null, such as a chat
        // provider, cannot appear here directly.
        return List.of(memoryService, railsService, rollupService, mcpToolRegistrar, store, orgStore, userStore,
            usageService, tenancyConfigHolder, recallDecay, auditService, conversationCompliance,
            curateProfiles, curateService, chatModel, learnJobs, learnService,
            relayout, retention);
    }

    /**
     * Writing to the volatile field publishes the ingest service to the learn extractor's
     * supplier, which may read it on another thread; the empty map registers no processors.
     */
    @Override
    public Map<String, AbstractProcessor.Factory<?>> getProcessors(IngestProcessor.Parameters parameters) {
        // Registers no processors; only captures the ingest service for the learn extractor.
        ingestService = parameters.ingestService;
        return Map.of();
    }

    /**
     * Pairs each action's INSTANCE with its transport class, which the node builds and fills with
     * components from createComponents. An action missing from this list has no handler.
     */
    @Override
    public List<ActionHandler> getActions() {
        return List.of(
            new ActionHandler(MemoryRememberAction.INSTANCE, TransportMemoryRememberAction.class),
            new ActionHandler(MemoryRecallAction.INSTANCE, TransportMemoryRecallAction.class),
            new ActionHandler(MemoryHistoryAction.INSTANCE, TransportMemoryHistoryAction.class),
            new ActionHandler(MemoryListAction.INSTANCE, TransportMemoryListAction.class),
            new ActionHandler(MemoryAuditAction.INSTANCE, TransportMemoryAuditAction.class),
            new ActionHandler(MemoryForgetAction.INSTANCE, TransportMemoryForgetAction.class),
            new ActionHandler(MemoryDriftAction.INSTANCE, TransportMemoryDriftAction.class),
            new ActionHandler(MemoryRollupAction.INSTANCE, TransportMemoryRollupAction.class),
            new ActionHandler(MemoryCurateAction.INSTANCE, TransportMemoryCurateAction.class),
            new ActionHandler(MemoryLearnAction.INSTANCE, TransportMemoryLearnAction.class),
            new ActionHandler(MemoryLearnStatusAction.INSTANCE, TransportMemoryLearnStatusAction.class),
            new ActionHandler(MemoryLearnCancelAction.INSTANCE, TransportMemoryLearnCancelAction.class),
            new ActionHandler(MemoryCurateProfilePutAction.INSTANCE, TransportMemoryCurateProfilePutAction.class),
            new ActionHandler(MemoryCurateProfileGetAction.INSTANCE, TransportMemoryCurateProfileGetAction.class),
            new ActionHandler(MemoryStatsAction.INSTANCE, TransportMemoryStatsAction.class),
            new ActionHandler(MemoryOrgPutAction.INSTANCE, TransportMemoryOrgPutAction.class),
            new ActionHandler(MemoryOrgGetAction.INSTANCE, TransportMemoryOrgGetAction.class),
            new ActionHandler(MemoryModelPutAction.INSTANCE, TransportMemoryModelPutAction.class),
            new ActionHandler(MemoryModelGetAction.INSTANCE, TransportMemoryModelGetAction.class),
            new ActionHandler(MemoryReembedAction.INSTANCE, TransportMemoryReembedAction.class),
            new ActionHandler(MemoryRelayoutAction.INSTANCE, TransportMemoryRelayoutAction.class),
            new ActionHandler(MemoryRelayoutStatusAction.INSTANCE, TransportMemoryRelayoutStatusAction.class),
            new ActionHandler(MemoryConversationBackfillAction.INSTANCE, TransportMemoryConversationBackfillAction.class),
            new ActionHandler(MemoryUsageAction.INSTANCE, TransportMemoryUsageAction.class),
            new ActionHandler(MemoryUsageAllAction.INSTANCE, TransportMemoryUsageAllAction.class),
            // Agent durable conversations.
            new ActionHandler(ConversationCreateAction.INSTANCE, TransportConversationCreateAction.class),
            new ActionHandler(ConversationGetAction.INSTANCE, TransportConversationGetAction.class),
            new ActionHandler(ConversationListAction.INSTANCE, TransportConversationListAction.class),
            new ActionHandler(ConversationUpdateAction.INSTANCE, TransportConversationUpdateAction.class),
            new ActionHandler(ConversationDeleteAction.INSTANCE, TransportConversationDeleteAction.class),
            new ActionHandler(InteractionCreateAction.INSTANCE, TransportInteractionCreateAction.class),
            new ActionHandler(InteractionUpdateAction.INSTANCE, TransportInteractionUpdateAction.class),
            new ActionHandler(InteractionListAction.INSTANCE, TransportInteractionListAction.class),
            new ActionHandler(InteractionGetAction.INSTANCE, TransportInteractionGetAction.class),
            new ActionHandler(InteractionTracesAction.INSTANCE, TransportInteractionTracesAction.class),
            new ActionHandler(SearchConversationsAction.INSTANCE, TransportSearchConversationsAction.class),
            new ActionHandler(SearchMessagesAction.INSTANCE, TransportSearchMessagesAction.class));
    }

    /**
     * Read the effective retention config from the given settings, including the per-org working-memory
     * TTLs from the {@link #ORG_RETENTION_WORKING_TTL} affix.
     */
    public static RetentionService.Config retentionConfig(final Settings s) {
        // The TreeMap keeps per-org TTLs sorted by org id. Example:
        // plugins.memory.org.team1.retention.working_ttl=1d and the same key for team2 set to -1
        // give {team1=1d, team2=-1}.
        final Map<String, TimeValue> perOrg = new TreeMap<>();
        // getNamespaces returns only org ids that have a key in s, so an org without one is simply
        // absent from the map.
        for (String org : ORG_RETENTION_WORKING_TTL.getNamespaces(s)) {
            perOrg.put(org, ORG_RETENTION_WORKING_TTL.getConcreteSettingForNamespace(org).get(s));
        }
        // Every value is read from s, so the caller decides which layers count. The retention
        // supplier in createComponents passes MemoryLayout.effective(...).
        return new RetentionService.Config(
            RETENTION_ENABLED.get(s),
            RETENTION_WORKING_TTL.get(s),
            perOrg,
            RETENTION_LONGTERM_TTL.get(s),
            RETENTION_MAX_DOCS_PER_RUN.get(s));
    }

    /**
     * The node rejects any plugins.memory.* key not listed here, at startup and on cluster
     * updates. Secure settings must be listed too, and the affix entry covers every per-org
     * working TTL key.
     */
    @Override
    public List<Setting<?>> getSettings() {
        return List.of(RECALL_DECAY_HALF_LIFE_DAYS,
                       EMBEDDING_ENDPOINT, EMBEDDING_MODEL, EMBEDDING_DIMENSION,
                       LONG_TERM_VECTOR_ENCODING, LONG_TERM_RESCORE_OVERSAMPLE,
                       EMBEDDING_API_KEY,
                       EMBEDDING_PROVIDER, EMBEDDING_REGION, EMBEDDING_AWS_ACCESS_KEY, EMBEDDING_AWS_SECRET_KEY,
                       EMBEDDING_AWS_SESSION_TOKEN,
                       EMBEDDING_GCP_PROJECT, EMBEDDING_GCP_LOCATION, EMBEDDING_GCP_ACCESS_TOKEN,
                       EMBEDDING_AZURE_API_VERSION, EMBEDDING_AZURE_API_KEY,
                       EMBEDDING_AZURE_VISION_MODEL_VERSION,
                       LLM_PROVIDER, LLM_MODEL,
                       LLM_REGION, LLM_ENDPOINT, LLM_MAX_TOKENS, LLM_TEMPERATURE,
                       LLM_AWS_ACCESS_KEY, LLM_AWS_SECRET_KEY, LLM_AWS_SESSION_TOKEN,
                       LLM_GCP_PROJECT, LLM_GCP_LOCATION, LLM_GCP_ACCESS_TOKEN, LLM_API_KEY,
                       LEARN_MAX_CALLS_PER_JOB, LEARN_MAX_CALLS_PER_ORG_PER_DAY,
                       LEARN_MAX_RUNNING_PER_NODE, LEARN_HEARTBEAT_TIMEOUT, LEARN_MAX_DOCUMENTS,
                       TENANCY_ORG_ATTRIBUTE, TENANCY_ORG_BACKEND_ROLE_PREFIX, TENANCY_REQUIRE_ORG,
                       AUDIT_ENABLED, AUDIT_RECORD_READS, AUDIT_RETENTION_DAYS, AUDIT_REDACT_PROFILE,
                       CONVERSATION_REDACT_PROFILE, CONVERSATION_REDACT_EXEMPT_ROLES,
                       CONVERSATION_REDACT_EXEMPT_BACKEND_ROLES, CONVERSATION_REDACT_EXEMPT_WHEN_NO_IDENTITY,
                       MemoryLayout.ROUTING_ENABLED, MemoryLayout.NUMBER_OF_SHARDS, MemoryLayout.NUMBER_OF_REPLICAS,
                       MemoryLayout.ORG_NUMBER_OF_SHARDS, MemoryLayout.ORG_NUMBER_OF_REPLICAS,
                       MemoryLayout.RELAYOUT_DOCS_PER_PASS, MemoryLayout.RELAYOUT_INTERVAL,
                       MemoryLayout.RELAYOUT_MAX_EMBEDDINGS_PER_SECOND, MemoryLayout.ORG_RELAYOUT_MAX_EMBEDDINGS_PER_SECOND,
                       MemoryLayout.RELAYOUT_DAILY_BUDGET, MemoryLayout.ORG_RELAYOUT_DAILY_BUDGET, MemoryLayout.RELAYOUT_BACKOFF,
                       WRITE_REFRESH,
                       RETENTION_ENABLED, RETENTION_WORKING_TTL, ORG_RETENTION_WORKING_TTL,
                       RETENTION_LONGTERM_TTL, RETENTION_MAX_DOCS_PER_RUN, RETENTION_INTERVAL);
    }

    /**
     * Each handler is created with no arguments, and none of the parameters is used, so the REST
     * routes do not depend on settings.
     */
    @Override
    public List<RestHandler> getRestHandlers(final Settings settings,
                                             final RestController restController,
                                             final ClusterSettings clusterSettings,
                                             final IndexScopedSettings indexScopedSettings,
                                             final SettingsFilter settingsFilter,
                                             final IndexNameExpressionResolver indexNameExpressionResolver,
                                             final Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of(new RestMemoryRememberAction(), new RestMemoryRecallAction(),
            new RestMemoryHistoryAction(), new RestMemoryListAction(), new RestMemoryAuditAction(),
            new RestMemoryForgetAction(), new RestMemoryDriftAction(), new RestMemoryRollupAction(),
            new RestMemoryCurateAction(), new RestMemoryLearnAction(), new RestMemoryCurateProfileAction(),
            new RestMemoryStatsAction(), new RestMemoryOrgAction(), new RestMemoryModelAction(),
            new RestMemoryReembedAction(), new RestMemoryRelayoutAction(),
            new RestMemoryConversationBackfillAction(),
            new RestMemoryUsageAction(),
            // Agent durable conversations.
            new RestMemoryConversationsAction(), new RestMemoryMessagesAction(),
            new RestMemorySearchConversationsAction(), new RestMemorySearchMessagesAction());
    }

    /**
     * The wildcard marks every index whose name starts with .plugins-memory- as a system index,
     * including ones created after startup.
     */
    @Override
    public Collection<SystemIndexDescriptor> getSystemIndexDescriptors(final Settings settings) {
        // All memory indices are registered as system indices.
        return List.of(new SystemIndexDescriptor(".plugins-memory-*", "Obronor inference memory indices"));
    }
}
