/*
 * Changes a message's response and/or additional info (both redacted). The store applies the update only
 * when the message lies in the caller's effective scope, and answers 404 otherwise.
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
import io.skylite.memory.transport.ConversationWriteResponse;
import io.skylite.memory.transport.InteractionUpdateAction;
import io.skylite.memory.transport.InteractionUpdateRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles the message update action: bind a scope with no session, build a partial document of the
 * supplied fields, and let the store's scoped update either apply it or answer 404.
 */
public class TransportInteractionUpdateAction extends HandledTransportAction<InteractionUpdateRequest, ConversationWriteResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportInteractionUpdateAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(InteractionUpdateAction.NAME, transportService, actionFilters, InteractionUpdateRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, InteractionUpdateRequest request, ActionListener<ConversationWriteResponse> listener) {
        // The session is null because the message is addressed by its own id.
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            InteractionUpdateAction.NAME, null, listener);
        if (scope == null) {
            // A null scope means bound has already failed the listener.
            return;
        }
        // Unlike the conversation update, no lookup precedes this update. The scope passed to
        // updateMessage is what keeps the change inside the caller's tenancy.
        Map<String, Object> doc = new LinkedHashMap<>();
        // A null response is left out of the document; a non-null one is redacted first.
        if (request.response() != null) {
            doc.put("response", compliance.redactForWrite(request.response()));
        }
        // An empty additional-info map is left out like an absent one. With neither field supplied
        // the document is empty, and no time field is added here.
        if (request.additionalInfo().isEmpty() == false) {
            doc.put("additional_info", compliance.redactForWrite(request.additionalInfo()));
        }
        // The response echoes the requested id with result updated. A 404 or any other failure
        // from the store goes to the listener unchanged.
        store.updateMessage(scope, request.id(), doc, ActionListener.wrap(
            updated -> listener.onResponse(new ConversationWriteResponse("message_id", request.id(), "updated")),
            listener::onFailure));
    }
}
