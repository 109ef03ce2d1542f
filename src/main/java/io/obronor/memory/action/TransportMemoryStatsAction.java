/*
 * Reports this node's memory configuration as it is applied right now: the default embedding model,
 * whether fact distillation and a chat model are available, the long-term vector encoding, the audit
 * settings and the recall decay half-life. Reads in-memory state only; nothing is audited.
 */
package io.obronor.memory.action;

import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.ChatModelHolder;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.MemoryStore;
import io.obronor.memory.service.RecallDecayHolder;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.provider.LlmProvider;
import io.skylite.memory.transport.MemoryMapResponse;
import io.skylite.memory.transport.MemoryStatsAction;
import io.skylite.memory.transport.MemoryStatsRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole report is built on the calling thread from the injected services' current values. The
 * listener is answered once, with no further request.
 */
public class TransportMemoryStatsAction extends HandledTransportAction<MemoryStatsRequest, MemoryMapResponse> {

    private final MemoryService memoryService;
    private final MemoryStore store;
    private final ChatModelHolder chatModel;
    private final AuditService auditService;
    private final RecallDecayHolder recallDecay;

    @Inject
    public TransportMemoryStatsAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryService memoryService,
        MemoryStore store,
        ChatModelHolder chatModel,
        AuditService auditService,
        RecallDecayHolder recallDecay
    ) {
        super(MemoryStatsAction.NAME, transportService, actionFilters, MemoryStatsRequest::new);
        this.memoryService = memoryService;
        this.store = store;
        this.chatModel = chatModel;
        this.auditService = auditService;
        this.recallDecay = recallDecay;
    }

    @Override
    protected void doExecute(Task task, MemoryStatsRequest request, ActionListener<MemoryMapResponse> listener) {
        // LinkedHashMap keeps the order of the puts, so each section lists its keys in the order
        // written here.
        Map<String, Object> embedding = new LinkedHashMap<>();
        embedding.put("model", memoryService.embeddingModel());
        embedding.put("dimension", memoryService.embeddingDimension());

        // Null when no chat model is set. The chat_model entry below then holds null instead of
        // failing.
        LlmProvider chat = chatModel.get();
        Map<String, Object> longTerm = new LinkedHashMap<>();
        // Both the configured encoding and the one the store is applying are reported, each by its
        // wire name.
        longTerm.put("vector_encoding", store.vectorEncoding().wire());
        longTerm.put("effective_vector_encoding", store.effectiveVectorEncoding().wire());
        // Cast so the value is boxed as a Double, whatever numeric type the store returns.
        longTerm.put("rescore_oversample", (double) store.rescoreOversample());

        // Read once, so all three audit values come from the same config object.
        var auditConfig = auditService.config();
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("enabled", auditConfig.enabled());
        audit.put("record_reads", auditConfig.recordReads());
        audit.put("retention_days", auditConfig.retentionDays());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("embedding", embedding);
        // Reported separately from chat_model, so distillation availability and the chat model id
        // appear side by side.
        body.put("inference_available", memoryService.inferenceAvailable());
        body.put("chat_model", chat == null ? null : chat.modelId());
        body.put("long_term", longTerm);
        body.put("audit", audit);
        // Map.of builds an immutable map and throws NullPointerException on a null value, so this
        // entry relies on get() returning a value.
        body.put("recall", Map.of("decay_half_life_days", recallDecay.get()));
        listener.onResponse(new MemoryMapResponse(body));
    }
}
