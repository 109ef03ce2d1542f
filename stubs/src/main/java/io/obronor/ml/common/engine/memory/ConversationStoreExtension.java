/* Stand-in for the agent engine's extension point that supplies a working conversation store. */
package io.obronor.ml.common.engine.memory;

/** An agent extension that also supplies the agents' conversation store. */
public interface ConversationStoreExtension {

    ConversationStore getConversationStore();
}
