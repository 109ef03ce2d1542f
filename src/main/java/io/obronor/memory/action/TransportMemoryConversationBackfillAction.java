/*
 * Moves the conversations and messages of the older single-index layout into the per-org indices, each
 * row under its own id (a rerun overwrites). A row without an org takes its conversation's org, else the
 * request's default org, else the default org. The old indices are dropped only when asked and every row
 * was copied. Operator action (no tenancy), audited under the default org it was given.
 */
package io.obronor.memory.action;

import io.obronor.memory.index.MemoryIndices;
import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.MemoryStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.admin.indices.delete.DeleteIndexRequest;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.ConversationMetaView;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.MessageRecord;
import io.skylite.memory.transport.MemoryConversationBackfillAction;
import io.skylite.memory.transport.MemoryConversationBackfillRequest;
import io.skylite.memory.transport.MemoryMapResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.QueryBuilders;

/**
 * Copies rows in three phases: read every old conversation row, then every old message row, then
 * write them all at once and report when the last write answers. Both old indices are held in
 * memory as lists of rows for the whole run.
 */
public class TransportMemoryConversationBackfillAction
    extends HandledTransportAction<MemoryConversationBackfillRequest, MemoryMapResponse> {

    private static final Logger logger = LogManager.getLogger(TransportMemoryConversationBackfillAction.class);
    /** Rows read per search page. */
    private static final int PAGE = 1000;

    private final Client client;
    private final ClusterService clusterService;
    private final MemoryStore store;
    private final AuditService auditService;

    /** One stored row of an old index. */
    private record Row(String id, Map<String, Object> source) {}

    /**
     * Each collaborator is injected; the client runs the raw searches and the index delete, while
     * the store performs the per-org writes.
     */
    @Inject
    public TransportMemoryConversationBackfillAction(
        TransportService transportService,
        ActionFilters actionFilters,
        Client client,
        ClusterService clusterService,
        MemoryStore store,
        AuditService auditService
    ) {
        super(MemoryConversationBackfillAction.NAME, transportService, actionFilters, MemoryConversationBackfillRequest::new);
        this.client = client;
        this.clusterService = clusterService;
        this.store = store;
        this.auditService = auditService;
    }

    @Override
    protected void doExecute(Task task, MemoryConversationBackfillRequest request, ActionListener<MemoryMapResponse> done) {
        // The audit scope carries only the request's default org, so a run is audited under that
        // org even when rows land in other orgs.
        MemoryScope auditScope = MemoryScope.builder().tenant(request.defaultOrg()).build();
        ActionListener<MemoryMapResponse> listener = ActionListener.wrap(response -> {
            Map<String, Object> b = response.body();
            // The audited count is conversations plus messages copied, so failed rows are left
            // out. For example, 10 conversations and 40 messages copied with 2 failures records 50
            // with "error"; any non-zero failure count marks the run as an error.
            auditService.record(AuditOp.BACKFILL, auditScope, null,
                (Long) b.get("conversations") + (Long) b.get("messages"), (Long) b.get("failed") == 0 ? "ok" : "error", null);
            done.onResponse(response);
        }, e -> {
            auditService.recordError(AuditOp.BACKFILL, auditScope, null, e);
            done.onFailure(e);
        });
        // Messages are read only after conversations finish, and copying starts only when both
        // lists are complete. A read failure at either step goes straight to the audited listener,
        // and nothing is written.
        readAll(MemoryIndices.CONVERSATIONS_INDEX, 0, new ArrayList<>(), ActionListener.wrap(
            conversations -> readAll(MemoryIndices.MESSAGES_INDEX, 0, new ArrayList<>(), ActionListener.wrap(
                messages -> copy(request, conversations, messages, listener), listener::onFailure)),
            listener::onFailure));
    }

    /** Every row of {@code index} (none when it does not exist), page by page. */
    private void readAll(String index, int from, List<Row> acc, ActionListener<List<Row>> listener) {
        // A missing index yields the rows gathered so far, which is an empty list on the first
        // call. The backfill therefore works when one or both old indices never existed.
        if (clusterService.state().getMetadata().hasIndex(index) == false) {
            listener.onResponse(acc);
            return;
        }
        // Pages come from from/size over a match-all query, so the offset grows by the number of
        // hits each round.
        SearchRequest req = new SearchRequest().indices(index)
            .source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).from(from).size(PAGE));
        // The search runs under a stashed thread context; the callback below adds hits to the
        // shared list and then either ends or asks for the next page.
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            SearchHit[] hits = resp.getHits().getHits();
            for (SearchHit hit : hits) {
                // Hits without a stored source are skipped, so they are neither copied nor counted
                // as failed.
                if (hit.getSourceAsMap() != null) {
                    acc.add(new Row(hit.getId(), hit.getSourceAsMap()));
                }
            }
            // A short page ends the read. For 2500 rows, the pages hold 1000, 1000 and 500, ending
            // at from=2000. For exactly 2000 rows, a third search returns 0 hits and ends it.
            if (hits.length < PAGE) {
                listener.onResponse(acc);
            } else {
                readAll(index, from + hits.length, acc, listener);
            }
        }, listener::onFailure)));
    }

    private void copy(MemoryConversationBackfillRequest request, List<Row> conversations, List<Row> messages,
                      ActionListener<MemoryMapResponse> listener) {
        AtomicLong copiedConversations = new AtomicLong();
        AtomicLong copiedMessages = new AtomicLong();
        AtomicLong failed = new AtomicLong();
        AtomicReference<String> firstFailure = new AtomicReference<>();
        // One count per row plus one extra. For 3 conversations and 5 messages, pending starts at
        // 9, and finish runs only after all 8 writes have answered and the trailing oneDone below
        // has run, whichever order those arrive in.
        AtomicInteger pending = new AtomicInteger(conversations.size() + messages.size() + 1);
        Runnable oneDone = () -> {
            if (pending.decrementAndGet() == 0) {
                finish(request, copiedConversations.get(), copiedMessages.get(), failed.get(), firstFailure.get(), listener);
            }
        };
        // A failed write still counts down, so one bad row never stalls the run. Only the first
        // failure message is kept for the response; the rest are only logged.
        Consumer<Exception> oneFailed = e -> {
            failed.incrementAndGet();
            firstFailure.compareAndSet(null, e.getMessage());
            logger.warn("memory backfill: a row could not be copied: {}", e.toString());
            oneDone.run();
        };

        // The org of each conversation, so its messages follow it.
        Map<String, String> conversationOrg = new HashMap<>();
        // The org map is filled in this loop before any message is handled, so every message
        // lookup sees every conversation even while their writes are still pending.
        for (Row row : conversations) {
            ConversationMetaView v = ConversationMetaView.fromSource(row.id(), row.source());
            // Org order for a conversation: its own tenant, else the request's default org. If
            // both are null, the scope stays without a tenant and null is stored in the map.
            MemoryScope scope = withOrg(v.scope(), request.defaultOrg());
            conversationOrg.put(row.id(), scope.tenant());
            ConversationMetaView moved = new ConversationMetaView(scope, v.name(), v.applicationType(), v.additionalInfo(),
                v.createdTime(), v.updatedTime());
            // Each conversation is written under its old row id, so a rerun overwrites instead of
            // duplicating.
            store.indexConversation(moved, MemoryStore.WritePath.BULK, ActionListener.wrap(id -> {
                copiedConversations.incrementAndGet();
                oneDone.run();
            }, oneFailed));
        }
        for (Row row : messages) {
            MessageRecord m = MessageRecord.fromSource(row.id(), row.source());
            // Org order for a message: its own tenant, else its conversation's resolved org (null
            // when the conversation is unknown or had none), else the default org on the next
            // line.
            String org = m.scope().tenant() != null ? m.scope().tenant() : conversationOrg.get(m.conversationId());
            MemoryScope scope = withOrg(m.scope(), org != null ? org : request.defaultOrg());
            MessageRecord moved = new MessageRecord(row.id(), scope, m.input(), m.promptTemplate(), m.response(),
                m.origin(), m.additionalInfo(), m.parentInteractionId(), m.traceNumber(), m.createdTime());
            // Messages keep their old row id as well; each write's outcome feeds the same counters
            // and countdown as the conversations.
            store.indexMessage(moved, MemoryStore.WritePath.BULK, ActionListener.wrap(id -> {
                copiedMessages.incrementAndGet();
                oneDone.run();
            }, oneFailed));
        }
        // The extra count taken above: an empty backfill finishes here.
        oneDone.run();
    }

    /** The scope with {@code org} as its tenant when it has none. */
    private static MemoryScope withOrg(MemoryScope scope, String org) {
        // An existing tenant is never replaced, and a null org leaves the scope as it was; the
        // namespace, agent, session and user are kept either way.
        if (scope.tenant() != null || org == null) {
            return scope;
        }
        return new MemoryScope(org, scope.namespace(), scope.agent(), scope.session(), scope.user());
    }

    /**
     * The LinkedHashMap keeps the response keys in insertion order: default_org, conversations,
     * messages, failed, then first_failure when present, then source_dropped.
     */
    private void finish(MemoryConversationBackfillRequest request, long conversations, long messages, long failed,
                        String firstFailure, ActionListener<MemoryMapResponse> listener) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("default_org", request.defaultOrg());
        body.put("conversations", conversations);
        body.put("messages", messages);
        body.put("failed", failed);
        if (firstFailure != null) {
            body.put("first_failure", firstFailure);
        }
        List<String> drop = new ArrayList<>();
        // Dropping needs both the request flag and zero failures, so a single failed row keeps
        // both old indices. Only indices that exist right now are named in the delete.
        if (request.dropSource() && failed == 0) {
            for (String index : List.of(MemoryIndices.CONVERSATIONS_INDEX, MemoryIndices.MESSAGES_INDEX)) {
                if (clusterService.state().getMetadata().hasIndex(index)) {
                    drop.add(index);
                }
            }
        }
        if (drop.isEmpty()) {
            body.put("source_dropped", false);
            listener.onResponse(new MemoryMapResponse(body));
            return;
        }
        // source_dropped is set to true before the delete is sent. If the delete fails, the
        // listener gets that failure and this body is never returned.
        body.put("source_dropped", true);
        stashed(() -> client.admin().indices().delete(new DeleteIndexRequest(drop.toArray(new String[0])),
            ActionListener.wrap(acked -> listener.onResponse(new MemoryMapResponse(body)), listener::onFailure)));
    }

    /** Reads and drops the module's own system indices outside the caller's context, as the stores do. */
    private void stashed(Runnable action) {
        // The caller's context is stashed only while the action runs and is restored when the try
        // block exits.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            action.run();
        }
    }
}
