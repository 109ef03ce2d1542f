/* Stand-in for the agent engine's working conversation store: where an agent keeps its running conversation. */
package io.obronor.ml.common.engine.memory;

import io.obronor.ml.common.action.memory.conversation.CreateConversationResponse;
import io.obronor.ml.common.action.memory.conversation.CreateInteractionResponse;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.ml.common.conversation.Interaction;

import java.util.List;
import java.util.Map;

/** An agent's conversation memory: turns and their trace steps. */
public interface ConversationStore {

    void createConversation(String name, String applicationType, ActionListener<CreateConversationResponse> listener);

    void createInteraction(String conversationId, String input, String promptTemplate, String response, String origin,
                           Map<String, String> additionalInfo, String parentIntId, Integer traceNum,
                           ActionListener<CreateInteractionResponse> listener);

    /** The last {@code lastNInteraction} final turns (not trace steps) of a conversation. */
    void getFinalInteractions(String conversationId, int lastNInteraction, ActionListener<List<Interaction>> listener);

    /** The trace steps under one turn. */
    void getTraces(String parentInteractionId, ActionListener<List<Interaction>> listener);

    void updateInteraction(String interactionId, Map<String, Object> updateContent, ActionListener<UpdateResponse> listener);

    void deleteInteractionAndTrace(String interactionId, ActionListener<Boolean> listener);
}
