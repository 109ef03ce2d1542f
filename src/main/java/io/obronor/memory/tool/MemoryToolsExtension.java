/*
 * Registers the memory plugin with the agent engine. It offers the memory tools' factories as
 * agent tools and supplies the working conversation store.
 */
package io.obronor.memory.tool;

import io.obronor.memory.agent.WorkingConversationStore;
import io.obronor.ml.common.engine.memory.ConversationStore;
import io.obronor.ml.common.engine.memory.ConversationStoreExtension;
import io.skylite.ml.common.engine.tools.AgentExtension;
import io.skylite.ml.common.engine.tools.Tool;

import java.util.List;

/**
 * The memory plugin's ML-extension slice: contributes the agent-callable memory tools and the
 * working conversation store.
 */
public class MemoryToolsExtension implements AgentExtension, ConversationStoreExtension {

    public List<Tool.Factory<? extends Tool>> getToolFactories() {
        // Returns the singleton factories, so tools are built with the client each factory
        // received through init. Every call gives a new immutable list of the same instances.
        return List.of(
                MemoryRecallTool.Factory.getInstance(),
                MemoryRememberTool.Factory.getInstance(),
                MemoryForgetTool.Factory.getInstance(),
                MemoryDriftTool.Factory.getInstance(),
                MemoryRollupTool.Factory.getInstance(),
                MemoryCurateTool.Factory.getInstance(),
                MemoryLearnTool.Factory.getInstance(),
                MemoryLearnStatusTool.Factory.getInstance(),
                MemoryLearnCancelTool.Factory.getInstance());
    }

    public ConversationStore getConversationStore() {
        // Asks WorkingConversationStore.getInstance for the store each time it is called, and
        // keeps no reference itself.
        return WorkingConversationStore.getInstance();
    }
}
