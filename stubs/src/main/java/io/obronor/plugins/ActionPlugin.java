/* Stand-in for the host engine's ActionPlugin: a plug-in that adds transport actions and REST handlers. */
package io.obronor.plugins;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import org.opensearch.rest.RestController;

import java.util.List;
import java.util.function.Supplier;

/** A plug-in that adds transport actions (built by the node) and REST handlers (served by the node). */
public interface ActionPlugin {

    /** The actions with the transport classes that serve them. */
    default List<ActionHandler> getActions() {
        return List.of();
    }

    /** The REST handlers whose routes the node serves. */
    default List<RestHandler> getRestHandlers(Settings settings,
                                              RestController restController,
                                              ClusterSettings clusterSettings,
                                              IndexScopedSettings indexScopedSettings,
                                              SettingsFilter settingsFilter,
                                              IndexNameExpressionResolver indexNameExpressionResolver,
                                              Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of();
    }

    /** An action and its transport class; the node builds the class through its {@code @Inject} constructor. */
    @SuppressWarnings("rawtypes")
    final class ActionHandler {
        private final ActionType<?> action;
        private final Class<? extends TransportAction> transportAction;

        public ActionHandler(ActionType<?> action, Class<? extends TransportAction> transportAction) {
            this.action = action;
            this.transportAction = transportAction;
        }

        public ActionType<?> getAction() {
            return action;
        }

        public Class<? extends TransportAction> getTransportAction() {
            return transportAction;
        }
    }
}
