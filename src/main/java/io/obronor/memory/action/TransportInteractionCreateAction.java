/*
 * Appends a message to a conversation of the caller's effective scope (session = the conversation id);
 * 404 when the conversation is absent or outside the scope. Input, response and additional info are
 * redacted before they are stored; the new message id is returned.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.ConversationComplianceService;
import io.obronor.memory.service.MemoryStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.MessageRecord;
import io.skylite.memory.transport.ConversationWriteResponse;
import io.skylite.memory.transport.InteractionCreateAction;
import io.skylite.memory.transport.InteractionCreateRequest;

import java.time.Instant;

/**
 * Handles the message create action: bind the scope to the parent conversation, confirm it exists,
 * then build, redact and index the message record.
 */
public class TransportInteractionCreateAction extends HandledTransportAction<InteractionCreateRequest, ConversationWriteResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportInteractionCreateAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(InteractionCreateAction.NAME, transportService, actionFilters, InteractionCreateRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, InteractionCreateRequest request, ActionListener<ConversationWriteResponse> listener) {
        // The request id names the parent conversation, not a message. It becomes the scope's
        // session, so the new message is stored under that conversation.
        String conversationId = request.id();
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            InteractionCreateAction.NAME, conversationId, listener);
        if (scope == null) {
            // bound has already failed the listener when scope is null.
            return;
        }
        // The conversation must exist in the bound scope before anything is written. Otherwise the
        // caller gets a 404 for the conversation and no message is indexed.
        ConversationScopes.ifConversationExists(store, scope, conversationId, listener, () -> {
            // The record is built with a null first argument and the bound scope, carrying the
            // request fields as given. Its instant is taken here, after the existence check
            // succeeds.
            MessageRecord message = new MessageRecord(
                null, scope, request.input(), request.promptTemplate(), request.response(), request.origin(),
                request.additionalInfo(), request.parentInteractionId(), request.traceNumber(), Instant.now());
            // The whole record is redacted before indexing. The id returned under message_id is
            // the one the store reports for the indexed record.
            store.indexMessage(compliance.redactForWrite(message), ActionListener.wrap(
                id -> listener.onResponse(new ConversationWriteResponse("message_id", id, "created")),
                listener::onFailure));
        });
    }
}
