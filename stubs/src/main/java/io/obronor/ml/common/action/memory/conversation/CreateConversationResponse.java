/* Stand-in for the agent engine's CreateConversationResponse: the id of a new conversation. */
package io.obronor.ml.common.action.memory.conversation;

/** The created conversation's id. */
public record CreateConversationResponse(String conversationId) {}
