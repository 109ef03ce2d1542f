/* The one check the conversation and message requests share: the id they address is given. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequestValidationException;

/** Validation helper of the conversation and message requests. */
final class ConversationRequests {

    private ConversationRequests() {}

    /** A validation error when {@code id} is null or blank, else null. */
    static ActionRequestValidationException requireId(String field, String id) {
        return id == null || id.isBlank()
            ? ActionRequestValidationException.addValidationError("[" + field + "] is required", null)
            : null;
    }
}
