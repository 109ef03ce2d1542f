/*
 * Renames a conversation and/or replaces its additional info (both redacted), stamping updated_time.
 * The conversation is looked up in the caller's scope first: absent or outside it is a 404.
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
import io.skylite.memory.transport.ConversationUpdateAction;
import io.skylite.memory.transport.ConversationUpdateRequest;
import io.skylite.memory.transport.ConversationWriteResponse;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles the update action: bind the scope to the conversation, check that it exists, then send a
 * partial document with only the supplied fields plus a fresh updated_time.
 */
public class TransportConversationUpdateAction extends HandledTransportAction<ConversationUpdateRequest, ConversationWriteResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportConversationUpdateAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(ConversationUpdateAction.NAME, transportService, actionFilters, ConversationUpdateRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, ConversationUpdateRequest request, ActionListener<ConversationWriteResponse> listener) {
        // The request id is both the conversation to change and the session of the bound scope.
        String conversationId = request.id();
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            ConversationUpdateAction.NAME, conversationId, listener);
        if (scope == null) {
            // A null scope means bound has already failed the listener.
            return;
        }
        // The existence check comes first, so a missing or out-of-scope id answers 404. The
        // document is built and sent only after the conversation is found.
        ConversationScopes.ifConversationExists(store, scope, conversationId, listener, () -> {
            // The map holds only the fields this request changes, and a LinkedHashMap keeps them
            // in the order they are put.
            Map<String, Object> doc = new LinkedHashMap<>();
            // A null name leaves the name out of the document; a non-null one is redacted before
            // it is stored.
            if (request.name() != null) {
                doc.put("name", compliance.redactForWrite(request.name()));
            }
            // An empty additional-info map is treated like an absent one and left out, so sending
            // an empty map does not replace the stored info.
            if (request.additionalInfo().isEmpty() == false) {
                doc.put("additional_info", compliance.redactForWrite(request.additionalInfo()));
            }
            // updated_time is set on every update, in epoch milliseconds. For example, a request
            // with only a name sends name then updated_time, and a request with neither sends
            // updated_time alone.
            doc.put("updated_time", Instant.now().toEpochMilli());
            // The response echoes the requested id with result updated; the store's own result
            // value is not used.
            store.updateConversation(scope, conversationId, doc, ActionListener.wrap(
                updated -> listener.onResponse(new ConversationWriteResponse("conversation_id", conversationId, "updated")),
                listener::onFailure));
        });
    }
}
