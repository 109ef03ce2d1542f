/* Stand-in for the agent engine's ConversationMeta: a conversation's header. */
package io.skylite.ml.common.conversation;

import java.time.Instant;
import java.util.Map;

/** A conversation's id, times, name, owner and extra info. */
public record ConversationMeta(String id, Instant createTime, Instant updatedTime, String name, String user,
                               Map<String, String> additionalInfos) {}
