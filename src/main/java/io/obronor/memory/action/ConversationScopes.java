/*
 * The caller's scope for the conversation and message actions, bound as the durable conversation store
 * binds it: tenancy applied, the session set to the conversation addressed (none for scope-wide reads and
 * for by-message-id calls). Also the 404 those actions answer when the thing addressed is absent, and the
 * caller's thread context for read callbacks (the store's calls clear it), so read redaction sees the reader.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.MemoryStore;
import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.rest.RestStatus;
import io.skylite.memory.model.MemoryScope;

import java.util.concurrent.atomic.AtomicReference;

/** Scope binding shared by the conversation and message transport actions (and the durable store's reads). */
public final class ConversationScopes {

    private ConversationScopes() {}

    /**
     * The effective scope with session = {@code conversationId}; on a refused scope the listener is failed
     * and null returned.
     */
    static MemoryScope bound(ThreadContext threadContext, MemoryTenancyConfigHolder tenancyConfig, MemoryScope requested,
                             String action, String conversationId, ActionListener<?> listener) {
        try {
            MemoryScope s = MemoryTenancy.effectiveScope(threadContext, requested, action, tenancyConfig.get());
            return new MemoryScope(s.tenant(), s.namespace(), s.agent(), conversationId, s.user());
        } catch (RuntimeException e) {
            listener.onFailure(e);
            return null;
        }
    }

    /** 404 for an absent (or out-of-scope) conversation or message. */
    static SkyliteStatusException notFound(String what, String id) {
        return new SkyliteStatusException("{} [{}] not found", RestStatus.NOT_FOUND, what, id);
    }

    /** Runs {@code then} when conversation {@code id} exists in {@code scope}; else fails {@code listener} with 404. */
    static void ifConversationExists(MemoryStore store, MemoryScope scope, String id, ActionListener<?> listener, Runnable then) {
        store.getConversation(scope, id, ActionListener.wrap(view -> {
            if (view == null) {
                listener.onFailure(notFound("conversation", id));
            } else {
                then.run();
            }
        }, listener::onFailure));
    }

    /** {@code listener} with its response handled under the thread context current now (the caller's). */
    public static <T> ActionListener<T> inCallerContext(ThreadContext threadContext, ActionListener<T> listener) {
        AtomicReference<T> response = new AtomicReference<>();
        Runnable deliver = threadContext.preserveContext(() -> listener.onResponse(response.get()));
        return ActionListener.wrap(r -> {
            response.set(r);
            deliver.run();
        }, listener::onFailure);
    }
}
