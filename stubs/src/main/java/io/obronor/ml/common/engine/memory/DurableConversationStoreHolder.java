/* Stand-in for the agent engine's slot where a plug-in publishes its durable conversation store. */
package io.obronor.ml.common.engine.memory;

/** Holds the node's durable conversation store; null until a plug-in sets it. */
public final class DurableConversationStoreHolder {
    private static volatile DurableConversationStore store;

    private DurableConversationStoreHolder() {}

    public static void set(DurableConversationStore durableStore) {
        store = durableStore;
    }

    public static DurableConversationStore get() {
        return store;
    }
}
