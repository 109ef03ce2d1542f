/*
 * Registers the memory tools with the MCP server registry once per successful attempt. The
 * constructor reads the initial enabled setting and subscribes to its updates. Both cluster-state
 * events and the setting turning on funnel into maybeRegister, which checks its gates and claims
 * the registered flag with compareAndSet before calling register. register builds one input per
 * factory from MemoryToolsExtension and sends it to every node id in the state. Any failure clears
 * the flag so the next event retries, except errors whose message says the tools already exist.
 */
package io.obronor.memory.tool;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.requests.register.MLMcpToolsRegisterNodesRequest;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.cluster.state.ClusterStateChangedEvent;
import io.skylite.core.cluster.state.ClusterStateListener;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.settings.MLCommonsSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens for cluster-state events and, once the state is recovered and the node is the elected
 * cluster-manager, registers the memory MCP tools with ml-commons' MCP server registry.
 *
 * Registration is deferred until {@code ML_COMMONS_MCP_SERVER_ENABLED} is true, and happens at most
 * once unless it fails, in which case the next cluster-state event retries it.
 */
public final class MemoryMcpToolRegistrar implements ClusterStateListener {

    private static final Logger log = LogManager.getLogger(MemoryMcpToolRegistrar.class);

    private final Client client;
    private final ClusterService clusterService;
    /**
     * Shared between the cluster-state callback and the settings-update callback; it is set before
     * the request is sent, so overlapping triggers cannot send twice.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private volatile boolean mcpServerEnabled;

    public MemoryMcpToolRegistrar(Client client, ClusterService clusterService, ClusterSettings clusterSettings) {
        this.client = client;
        this.clusterService = clusterService;
        this.mcpServerEnabled = MLCommonsSettings.ML_COMMONS_MCP_SERVER_ENABLED.get(clusterService.getSettings());
        // If the setting is not registered, the subscription throws and is only logged, so the
        // startup value stays fixed and toggling it never triggers registration.
        try {
            clusterSettings.addSettingsUpdateConsumer(MLCommonsSettings.ML_COMMONS_MCP_SERVER_ENABLED, this::onMcpServerEnabledChanged);
        } catch (RuntimeException e) {
            log.debug("ml-common MCP server setting not registered; memory MCP tool auto-registration inactive", e);
        }
    }

    private void onMcpServerEnabledChanged(boolean enabled) {
        this.mcpServerEnabled = enabled;
        if (enabled) {
            // Enabling triggers an immediate attempt against the current state instead of waiting
            // for the next cluster-state event.
            maybeRegister(clusterService.state());
        }
    }

    @Override
    public void clusterChanged(ClusterStateChangedEvent event) {
        maybeRegister(event.state());
    }

    private void maybeRegister(ClusterState state) {
        if (registered.get()) {
            return;
        }
        if (!mcpServerEnabled) {
            return;
        }
        if (state.blocks().hasGlobalBlock(ClusterBlocks.STATE_NOT_RECOVERED_BLOCK)) {
            return;
        }
        if (!state.nodes().isLocalNodeElectedClusterManager()) {
            return;
        }
        // The earlier get is only a cheap fast path; compareAndSet lets just one of two concurrent
        // callers that both passed it proceed.
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        register(state);
    }

    private void register(ClusterState state) {
        List<McpToolRegisterInput> tools;
        try {
            tools = buildToolInputs();
        } catch (Exception e) {
            registered.set(false);
            log.warn("Failed to build memory MCP tool registration inputs; will retry on next cluster-state event", e);
            return;
        }
        // Targets every node in the state, the local cluster-manager included.
        String[] nodeIds = state.nodes().getNodes().keySet().toArray(new String[0]);
        MLMcpToolsRegisterNodesRequest request = new MLMcpToolsRegisterNodesRequest(nodeIds, tools);
        // The request is sent with the caller's thread context stashed, and that context is
        // restored when the try block closes.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            client.execute(MLMcpToolsRegisterAction.INSTANCE, request, ActionListener.wrap(
                response -> log.info("auto-registered {} memory MCP tools", tools.size()),
                this::onRegisterFailure
            ));
        } catch (Exception e) {
            // Synchronous failures go through the same handler, so an "already exist" error here
            // also keeps the flag set.
            onRegisterFailure(e);
        }
    }

    // "Tool already exists" means the registry already has these tools, so there is nothing to retry.
    // Any other failure clears the flag so the next cluster-state event registers again.
    private void onRegisterFailure(Exception e) {
        if (alreadyExists(e)) {
            log.info("memory MCP tools already registered in the cluster registry; nothing to do");
            return;
        }
        registered.set(false);
        log.warn("Failed to auto-register memory MCP tools; will retry on next cluster-state event", e);
    }

    private static boolean alreadyExists(Exception e) {
        String msg = e.getMessage();
        // Locale.ROOT keeps the lowercasing independent of the default locale; for example, "Tool
        // X Already Exists" becomes "tool x already exists", which contains the phrase, so the
        // result is true.
        return msg != null && msg.toLowerCase(Locale.ROOT).contains("already exist");
    }

    private static List<McpToolRegisterInput> buildToolInputs() {
        List<McpToolRegisterInput> inputs = new ArrayList<>();
        for (Tool.Factory<? extends Tool> factory : new MemoryToolsExtension().getToolFactories()) {
            // The name comes from a tool created with empty params, while type, description and
            // attributes come from the factory defaults.
            Tool tool = factory.create(Map.of());
            inputs.add(new McpToolRegisterInput(
                tool.getName(),
                factory.getDefaultType(),
                factory.getDefaultDescription(),
                null,
                factory.getDefaultAttributes(),
                null,
                null
            ));
        }
        return inputs;
    }
}
