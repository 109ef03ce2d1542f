/* Stand-in for the agent engine's Interaction: one turn (or trace step) of a conversation. */
package io.skylite.ml.common.conversation;

import java.time.Instant;
import java.util.Map;

/** A conversation turn; {@code parentInteractionId}/{@code traceNum} are set on trace steps. */
public record Interaction(String id, Instant createTime, String conversationId, String input, String promptTemplate,
                          String response, String origin, Map<String, String> additionalInfo, String parentInteractionId,
                          Integer traceNum) {}
