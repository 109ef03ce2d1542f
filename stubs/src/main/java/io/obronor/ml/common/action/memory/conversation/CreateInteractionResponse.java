/* Stand-in for the agent engine's CreateInteractionResponse: the id of a new interaction. */
package io.obronor.ml.common.action.memory.conversation;

/** The created interaction's id. */
public record CreateInteractionResponse(String interactionId) {}
