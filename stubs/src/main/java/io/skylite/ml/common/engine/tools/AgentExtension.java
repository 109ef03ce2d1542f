/* Stand-in for the agent engine's extension point: a plug-in's tools, found by the host with ServiceLoader. */
package io.skylite.ml.common.engine.tools;

import java.util.List;

/** Contributes tool factories to the agent engine. */
public interface AgentExtension {

    List<Tool.Factory<? extends Tool>> getToolFactories();
}
