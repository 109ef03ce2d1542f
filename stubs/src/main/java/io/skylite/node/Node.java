/*
 * Stand-in for the host engine's node: starts a single in-memory node, loads the memory plug-in, builds its transport
 * actions, serves its REST routes over HTTP on 127.0.0.1 and runs agent tools by name. It does the host's part only.
 */
package io.skylite.node;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.action.TransportMcpToolsRegisterAction;
import io.obronor.ml.common.engine.memory.ConversationStore;
import io.obronor.ml.common.engine.memory.ConversationStoreExtension;
import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.Plugin;
import io.obronor.plugins.SystemIndexPlugin;
import io.obronor.watcher.ResourceWatcherService;
import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.Strings;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.indices.SystemIndexDescriptor;
import io.skylite.core.ingest.BaseIngestService;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.core.plugins.IngestPlugin;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.script.ScriptService;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.ml.common.engine.tools.AgentExtension;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.settings.MLCommonsSettings;
import io.skylite.node.engine.Engine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.rest.RestController;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;

/**
 * A single node (elected cluster-manager, state recovered) with the memory plug-in. {@link #main} takes
 * {@code -Ekey=value} arguments; {@link #start(Settings)} is the same for tests (use {@code http.port=0} for a free port).
 */
public final class Node implements Closeable {
    /** The plug-in the node loads. */
    private static final String PLUGIN_CLASS = "io.obronor.memory.MemoryModulePlugin";
    private static final String PLUGIN_PREFIX = "plugins.memory.";

    private final Settings settings;
    private final ThreadPool threadPool;
    private final Engine engine;
    private final NodeClient client;
    private final ClusterSettings clusterSettings;
    private final ClusterService clusterService;
    private final Plugin plugin;
    private final List<Object> components;
    private final List<Tool.Factory<? extends Tool>> toolFactories = new ArrayList<>();
    private ConversationStore conversationStore;
    private final RestServer http;

    /** Starts a node: {@code java io.skylite.node.Node -Ekey=value ...}. */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("log4j2.level") == null) System.setProperty("log4j2.level", "INFO");
        Node node = start(parseArgs(args));
        Runtime.getRuntime().addShutdownHook(new Thread(node::close));
        LogManager.getLogger(Node.class).info("node started, listening on http://127.0.0.1:{}", node.port());
        new CountDownLatch(1).await();
    }

    /** Settings from {@code -Ekey=value} arguments. */
    public static Settings parseArgs(String[] args) {
        Settings.Builder b = Settings.builder();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("-E") || eq < 3) {
                throw new IllegalArgumentException("expected -Ekey=value, got [" + arg + "]");
            }
            b.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        return b.build();
    }

    /**
     * Starts a node with {@code settings} and serves HTTP on {@code http.port} (default 9200). A value given for a secure
     * setting is taken as its secret. An unknown {@code plugins.memory.*} key or a bad value fails the start.
     */
    public static Node start(Settings settings) throws Exception {
        Plugin plugin = (Plugin) Class.forName(PLUGIN_CLASS).getDeclaredConstructor().newInstance();
        return new Node(settings, plugin);
    }

    private Node(Settings given, Plugin plugin) throws Exception {
        Logger logger = LogManager.getLogger(Node.class);
        this.plugin = plugin;
        List<Setting<?>> registered = new ArrayList<>(plugin.getSettings());
        registered.add(MLCommonsSettings.ML_COMMONS_MCP_SERVER_ENABLED);
        registered.add(MLCommonsSettings.MEMORY_MIGRATION_DEFAULT_ORG);
        this.settings = checkNodeSettings(given, registered);
        this.threadPool = new ThreadPool(settings);
        this.engine = new Engine();
        this.client = new NodeClient(threadPool, engine);
        this.clusterSettings = new ClusterSettings(settings, registered);
        this.clusterService = new ClusterService(settings, clusterSettings, engine::state);
        Environment environment = new Environment(settings);
        TransportService transportService = new TransportService(threadPool);
        ActionFilters actionFilters = new ActionFilters();
        IndexNameExpressionResolver resolver = new IndexNameExpressionResolver();

        if (plugin instanceof IngestPlugin ingest) {
            ingest.getProcessors(new IngestProcessor.Parameters(new BaseIngestService()));
        }
        this.components = new ArrayList<>(plugin.createComponents(client, clusterService, threadPool, new ResourceWatcherService(),
            new ScriptService(), NamedXContentRegistry.EMPTY, environment, new NodeEnvironment(), new NamedWriteableRegistry(),
            resolver, RepositoriesService::new));

        List<Object> injectable = new ArrayList<>(List.of(transportService, actionFilters, client, clusterService, threadPool,
            settings, NamedXContentRegistry.EMPTY, clusterSettings, environment, resolver));
        injectable.addAll(components);
        this.http = new RestServer(Integer.parseInt(settings.get("http.port", "9200")), client, threadPool.getThreadContext());
        if (plugin instanceof ActionPlugin actions) {
            for (ActionPlugin.ActionHandler h : actions.getActions()) {
                client.registerAction(h.getAction(), (TransportAction<?, ?>) build(h.getTransportAction(), injectable));
            }
            for (RestHandler handler : actions.getRestHandlers(settings, new RestController(), clusterSettings,
                    new IndexScopedSettings(), new SettingsFilter(), resolver, () -> engine.state().nodes())) {
                http.register(handler);
            }
        }
        if (plugin instanceof SystemIndexPlugin system) {
            for (SystemIndexDescriptor d : system.getSystemIndexDescriptors(settings)) {
                logger.info("system indices [{}]: {}", d.indexPattern(), d.description());
            }
        }
        client.registerAction(MLMcpToolsRegisterAction.INSTANCE, new TransportMcpToolsRegisterAction());
        for (AgentExtension ext : ServiceLoader.load(AgentExtension.class, plugin.getClass().getClassLoader())) {
            toolFactories.addAll(ext.getToolFactories());
            if (ext instanceof ConversationStoreExtension stores) {
                conversationStore = stores.getConversationStore();
            }
        }
        http.register(new ClusterSettingsHandler());
        http.register(new ToolHandler());

        engine.started();
        clusterService.publish();
        http.start();
    }

    /** Moves values of secure settings into the secure part; refuses unknown plug-in keys and bad values. */
    private static Settings checkNodeSettings(Settings given, List<Setting<?>> registered) {
        ClusterSettings known = new ClusterSettings(Settings.EMPTY, registered);
        Settings.Builder b = Settings.builder().put(given, true);
        for (String key : given.keySet()) {
            Setting<?> s = known.setting(key);
            if (s == null) {
                if (key.startsWith(PLUGIN_PREFIX)) throw new IllegalArgumentException("unknown setting [" + key + "]");
            } else if (s.isSecure()) {
                b.remove(key).putSecure(key, given.get(key));
            } else {
                s.parse(given.get(key));
            }
        }
        return b.build();
    }

    /** Builds {@code type} through its {@code @Inject} (or only) constructor, each parameter the first object of its type. */
    private static Object build(Class<?> type, List<Object> injectable) throws Exception {
        Constructor<?> ctor = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.isAnnotationPresent(Inject.class) || type.getDeclaredConstructors().length == 1) ctor = c;
        }
        if (ctor == null) throw new IllegalStateException("[" + type.getName() + "] has no @Inject constructor");
        Class<?>[] params = ctor.getParameterTypes();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            for (Object o : injectable) {
                if (params[i].isInstance(o)) {
                    args[i] = o;
                    break;
                }
            }
            if (args[i] == null) {
                throw new IllegalStateException("cannot build [" + type.getName() + "]: nothing of type [" + params[i].getName() + "]");
            }
        }
        ctor.setAccessible(true);
        try {
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    /**
     * Applies a cluster settings update: each key must be registered and dynamic with a valid value (a null value
     * resets it). The new persistent and transient settings are stored in the cluster state, then the update consumers
     * run, then listeners get the new state.
     */
    public synchronized void updateClusterSettings(Map<String, String> persistent, Map<String, String> transients) {
        persistent.forEach(clusterSettings::validate);
        transients.forEach(clusterSettings::validate);
        Metadata metadata = engine.state().metadata();
        Settings newPersistent = merge(metadata.persistentSettings(), persistent);
        Settings newTransient = merge(metadata.transientSettings(), transients);
        engine.putClusterSettings(newPersistent, newTransient);
        clusterSettings.applySettings(Settings.builder().put(settings, false).put(newPersistent).put(newTransient).build());
        clusterService.publish();
    }

    private static Settings merge(Settings current, Map<String, String> update) {
        Settings.Builder b = Settings.builder().put(current);
        update.forEach(b::put);
        return b.build();
    }

    /** Runs the agent tool named {@code name}; invalid parameters are a 400, an unknown tool a 404. */
    public void runTool(String name, Map<String, String> parameters, ActionListener<Object> listener) {
        for (Tool.Factory<? extends Tool> f : toolFactories) {
            Tool tool = f.create(Map.of());
            if (name.equals(tool.getName())) {
                if (!tool.validate(parameters)) {
                    throw new IllegalArgumentException("invalid parameters for tool [" + name + "]");
                }
                tool.run(parameters, listener);
                return;
            }
        }
        throw new SkyliteStatusException("no tool named [{}]", RestStatus.NOT_FOUND, name);
    }

    public int port() {
        return http.port();
    }

    public NodeClient client() {
        return client;
    }

    public Plugin plugin() {
        return plugin;
    }

    /** The plug-in's components, as createComponents returned them. */
    public List<Object> components() {
        return components;
    }

    /** The agent tool factories found through the agent extensions. */
    public List<Tool.Factory<? extends Tool>> toolFactories() {
        return toolFactories;
    }

    /** The conversation store an agent extension supplies, or null. */
    public ConversationStore conversationStore() {
        return conversationStore;
    }

    public Settings settings() {
        return settings;
    }

    public ClusterService clusterService() {
        return clusterService;
    }

    public ThreadPool threadPool() {
        return threadPool;
    }

    public Engine engine() {
        return engine;
    }

    /** Stops serving HTTP and the thread pool. */
    @Override
    public void close() {
        http.stop();
        threadPool.shutdown();
    }

    /** {@code PUT /_cluster/settings} with {@code persistent} and {@code transient} objects (nested or dotted keys). */
    private final class ClusterSettingsHandler implements RestHandler {
        @Override
        public List<Route> routes() {
            return List.of(new Route(RestRequest.Method.PUT, "/_cluster/settings"));
        }

        @Override
        public void handleRequest(RestRequest request, RestChannel channel, NodeClient c) throws Exception {
            Map<?, ?> body = request.hasContent() ? Strings.fromJson(request.content().utf8ToString(), Map.class) : Map.of();
            Map<String, String> persistent = flatten(body.get("persistent"));
            Map<String, String> transients = flatten(body.get("transient"));
            updateClusterSettings(persistent, transients);
            try (XContentBuilder b = new XContentBuilder()) {
                b.startObject().field("acknowledged", true).field("persistent", persistent).field("transient", transients).endObject();
                channel.sendResponse(RestStatus.OK, b.toString());
            }
        }

        private Map<String, String> flatten(Object section) {
            Map<String, String> out = new LinkedHashMap<>();
            if (section == null) return out;
            if (!(section instanceof Map<?, ?> map)) throw new IllegalArgumentException("settings must be an object");
            flatten("", map, out);
            return out;
        }

        private void flatten(String prefix, Map<?, ?> map, Map<String, String> out) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = prefix + e.getKey();
                Object v = e.getValue();
                if (v instanceof Map<?, ?> m) {
                    flatten(key + ".", m, out);
                } else if (v instanceof Collection<?> list) {
                    try (XContentBuilder b = new XContentBuilder()) {
                        out.put(key, b.value(list).toString());
                    } catch (java.io.IOException ex) {
                        throw new IllegalArgumentException(ex);
                    }
                } else {
                    out.put(key, v == null ? null : String.valueOf(v));
                }
            }
        }
    }

    /** {@code POST /_plugins/_ml/tools/_execute/{name}} with {@code {"parameters":{...}}}: answers {@code {"result": ...}}. */
    private final class ToolHandler implements RestHandler {
        @Override
        public List<Route> routes() {
            return List.of(new Route(RestRequest.Method.POST, "/_plugins/_ml/tools/_execute/{name}"));
        }

        @Override
        public void handleRequest(RestRequest request, RestChannel channel, NodeClient c) throws Exception {
            Map<?, ?> body = request.hasContent() ? Strings.fromJson(request.content().utf8ToString(), Map.class) : Map.of();
            Object raw = body.get("parameters");
            if (raw != null && !(raw instanceof Map)) throw new IllegalArgumentException("[parameters] must be an object");
            Map<String, String> params = new LinkedHashMap<>();
            if (raw instanceof Map<?, ?> m) {
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    Object v = e.getValue();
                    if (v == null) continue;
                    if (v instanceof Map || v instanceof Collection) {
                        try (XContentBuilder b = new XContentBuilder()) {
                            params.put(String.valueOf(e.getKey()), b.value(v).toString());
                        }
                    } else {
                        params.put(String.valueOf(e.getKey()), String.valueOf(v));
                    }
                }
            }
            runTool(request.param("name"), params, ActionListener.wrap(out -> {
                try (XContentBuilder b = new XContentBuilder()) {
                    b.startObject().field("result", out instanceof String s ? parsedOrText(s) : out).endObject();
                    channel.sendResponse(RestStatus.OK, b.toString());
                }
            }, channel::sendFailure));
        }

        private Object parsedOrText(String s) {
            String t = s.trim();
            if (t.startsWith("{") || t.startsWith("[")) {
                try {
                    return Strings.fromJson(t, Object.class);
                } catch (IllegalArgumentException e) {
                    return s;
                }
            }
            return s;
        }
    }
}
