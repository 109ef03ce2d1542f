/* Stand-in for the agent engine's durable conversation store: persisted conversations and their interactions. */
package io.obronor.ml.common.engine.memory;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.search.SearchRequest;
import io.skylite.ml.common.conversation.ConversationMeta;
import io.skylite.ml.common.conversation.Interaction;

import java.util.List;
import java.util.Map;

/** Persistent conversations: create, read, update, delete and search. Ids come back through the listeners. */
public interface DurableConversationStore {

    void createConversation(String name, String applicationType, Map<String, String> additionalInfos, ActionListener<String> l);

    void createInteraction(String conversationId, String input, String promptTemplate, String response, String origin,
                           Map<String, String> additionalInfo, String parentInteractionId, Integer traceNumber,
                           ActionListener<String> l);

    void getConversation(String conversationId, ActionListener<ConversationMeta> l);

    void getConversations(int from, int maxResults, ActionListener<List<ConversationMeta>> l);

    void updateConversation(String conversationId, Map<String, Object> updateContent, ActionListener<UpdateResponse> l);

    void deleteConversation(String conversationId, ActionListener<Boolean> l);

    void getInteraction(String interactionId, ActionListener<Interaction> l);

    void getInteractions(String conversationId, int from, int maxResults, ActionListener<List<Interaction>> l);

    void getTraces(String interactionId, int from, int maxResults, ActionListener<List<Interaction>> l);

    void updateInteraction(String interactionId, Map<String, Object> updateContent, ActionListener<UpdateResponse> l);

    void searchConversations(SearchRequest request, ActionListener<SearchResponse> l);

    void searchInteractions(String conversationId, SearchRequest request, ActionListener<SearchResponse> l);
}
