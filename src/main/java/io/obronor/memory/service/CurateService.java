/*
 * Runs one memory curation pass for a scope and answers with what was decided and what was
 * written. The request's model is checked against the configured one, the org's profile is
 * resolved, and the scope's store is made ready before the held records are read. Exchange mode
 * sends the caller's ops, or a model's parsed reply, through the Reconciler; facts mode builds a
 * Consolidator plan, may ask the model, and then lets the Reconciler check the result. Every path
 * ends in apply, which writes accepted decisions through the Writer, refreshes after real changes,
 * answers the listener and records the pass. Each stage starts only from the previous stage's
 * ActionListener callback.
 */
package io.obronor.memory.service;

import io.skylite.common.UUIDs;
import io.skylite.common.action.ActionListener;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.curate.AppliedChange;
import io.skylite.memory.curate.Consolidator;
import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.CurateProfile;
import io.skylite.memory.curate.CuratePrompts;
import io.skylite.memory.curate.Decision;
import io.skylite.memory.curate.HeldMemory;
import io.skylite.memory.curate.OpParser;
import io.skylite.memory.curate.ReasonCode;
import io.skylite.memory.curate.Reconciler;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.FactType;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.provider.LlmProvider;
import io.skylite.memory.transport.MemoryCurateRequest;
import io.skylite.memory.transport.MemoryCurateResponse;

import java.io.IOException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Memory curation: one pass turns a conversation exchange, or a set of facts,
 * into operations on what is already remembered.
 *
 * <p>The model (or the rules) propose operations and say why; the reconciler
 * decides, deterministically, which of them are applied.
 */
public final class CurateService {

    /**
     * A named logger that gets one summary line per pass from record; the class logger below
     * carries the warnings and the debug line for a skipped audit.
     */
    private static final Logger AUDIT = LogManager.getLogger("io.obronor.memory.audit");
    private static final Logger logger = LogManager.getLogger(CurateService.class);

    /** The role curated facts are remembered under. */
    static final String ROLE = "system";

    private final MemoryService memoryService;
    private final CurateProfileStore profiles;
    /**
     * Read through get() at the start of each pass, so a provider configured or removed later is
     * seen by the next pass; null means no chat model.
     */
    private final ChatModelHolder chatModel;
    private final AuditService audit;
    /**
     * Where accepted changes are written and then refreshed; the four-argument constructor builds
     * one over memoryService, and the five-argument one takes any Writer.
     */
    private final Writer writer;

    public CurateService(MemoryService memoryService, CurateProfileStore profiles,
            ChatModelHolder chatModel, AuditService audit) {
        // Delegates with the default writer, so writes go through the same memory service that the
        // reads use.
        this(memoryService, profiles, chatModel, audit, memoryWriter(memoryService));
    }

    public CurateService(MemoryService memoryService, CurateProfileStore profiles,
            ChatModelHolder chatModel, AuditService audit, Writer writer) {
        this.memoryService = memoryService;
        this.profiles = profiles;
        this.chatModel = chatModel;
        this.audit = audit;
        this.writer = writer;
    }

    /** The {@link CurateService.Writer} backed by the memory service's deferred
     *  remember and forget and its long-term refresh. */
    public static Writer memoryWriter(MemoryService memoryService) {
        // Each method forwards to the memory service; forget wraps the single id in a list and
        // reports only the outcome's deleted count, passing failures through unchanged.
        return new Writer() {
            @Override
            public void remember(MemoryScope scope, String text, boolean pinned, Map<String, String> tags,
                    ActionListener<String> listener) {
                // Every curated fact is stored under ROLE as a SEMANTIC fact; only the text,
                // pinned and tags vary per call.
                memoryService.rememberDeferred(scope, text, ROLE, FactType.SEMANTIC, pinned, tags, listener);
            }

            @Override
            public void forget(MemoryScope scope, String id, ActionListener<Long> listener) {
                memoryService.forgetDeferred(scope, List.of(id),
                    ActionListener.wrap(outcome -> listener.onResponse(outcome.deleted()), listener::onFailure));
            }

            @Override
            public void refresh(MemoryScope scope, ActionListener<Void> listener) {
                memoryService.refreshLongTerm(scope, listener);
            }
        };
    }

    /**
     * Kept as a separate method so the org that picks a profile is worked out exactly as
     * MemoryStore works it out.
     */
    static String orgOf(MemoryScope scope) {
        return MemoryStore.orgOf(scope);
    }

    /** The endpoint's curate: resolve the org's profile, then run a pass. */
    public void curate(MemoryScope scope, MemoryCurateRequest request,
            ActionListener<MemoryCurateResponse> listener) {
        // A request naming a model other than the configured one is refused
        // rather than silently answered by another model.
        LlmProvider llm = chatModel.get();
        // Applies only when the request names a model: it fails if no provider is configured or
        // the ids differ, before any profile lookup or store read. A null request model skips the
        // check.
        if (request.model() != null && (llm == null || !request.model().equals(llm.modelId()))) {
            listener.onFailure(new IllegalArgumentException("model ["
                + request.model() + "] is not the configured curate model ["
                + (llm == null ? "none" : llm.modelId())
                + "]; omit [model] to use the configured one, or supply [ops] to "
                + "curate by the rules alone"));
            // Without this return the pass would go on and the listener would be answered twice.
            return;
        }
        // Profiles are looked up by org only, so every user in one org curates under the same
        // profile.
        profiles.resolve(orgOf(scope),
            ActionListener.wrap(profile -> curate(scope, request, profile, listener), listener::onFailure));
    }

    /** A pass under the given profile. Every pass is also written to the audit log. */
    public void curate(MemoryScope scope, MemoryCurateRequest request, CurateProfile profile,
            ActionListener<MemoryCurateResponse> listener) {
        // The provider is read once and passed down, so one pass uses one model even if the holder
        // changes while the pass runs.
        LlmProvider llm = chatModel.get();
        // The scope's store must be ready before the held records are read.
        memoryService.ensureReady(scope,
            ActionListener.wrap(ready -> readHeld(scope, profile,
                ActionListener.wrap(held -> decide(scope, request, profile, held, llm, listener),
                    listener::onFailure)),
                listener::onFailure));
    }

    /** What the curator may act on: the records in this store, pinned first then
     *  newest, after the profile's hidden tags have taken theirs out of sight. */
    public void readHeld(MemoryScope scope, CurateProfile profile,
                  ActionListener<List<HeldMemory>> listener) {
        // Hidden tags are filtered at the read.
        List<String> hidden = List.copyOf(profile.hiddenTags());
        // Owned prefixes and hidden tags go to both reads; how they narrow the listing is decided
        // inside listForCurate.
        List<String> owned = profile.ownedTopicPrefixes();

        // Two reads: the user's own records, then the shared ones.
        memoryService.encoders().resolve(scope,
            ActionListener.wrap(resolved -> {
                // Both reads use this one long-term index; only the boolean passed to
                // listForCurate differs, false for the user's own records and true for the shared
                // ones.
                String index = resolved.longTermIndex();

                // Each read is capped at maxHeld separately, so with maxHeld 50 up to 100 hits
                // reach held(), before blanks, summaries and duplicates are dropped.
                memoryService.store().listForCurate(index, scope, profile.maxHeld(), hidden,
                    owned, false,
                    ActionListener.wrap(mine -> memoryService.store().listForCurate(index, scope,
                        profile.maxHeld(), hidden, owned, true,
                        ActionListener.wrap(theirs -> {
                            // The user's own records go first, so when one id comes back from both
                            // reads, held() keeps the copy from the first read.
                            List<ScoredMemory> all = new ArrayList<>(mine.size() + theirs.size());
                            all.addAll(mine);
                            all.addAll(theirs);
                            listener.onResponse(held(profile, all));
                        }, listener::onFailure)),
                    listener::onFailure));
            }, listener::onFailure));
    }

    /** Hits to HeldMemory: blank records and summaries are dropped, duplicates
     *  are kept once, pinned records come first and then the newest, and
     *  records hidden by the profile are removed. */
    static List<HeldMemory> held(CurateProfile profile, List<ScoredMemory> hits) {
        List<MemoryRecord> records = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ScoredMemory hit : hits) {
            MemoryRecord r = hit.memory();
            // Null or blank text is dropped before the id check, so a blank copy never claims an
            // id that a later copy could have used.
            if (r.memory() == null || r.memory().isBlank()) {
                continue;
            }
            if (r.factType() == FactType.SUMMARY) {
                continue; // a summary is not a fact to curate
            }
            // Set.add is false for an id already seen, so the first occurrence wins and later
            // copies are skipped.
            if (seen.add(r.id())) {
                records.add(r);
            }
        }
        // Pinned true sorts before false because the Boolean order is reversed; within each group
        // createdTime runs newest first, and a missing time counts as EPOCH, so those records sink
        // to the end of their group.
        records.sort(Comparator.comparing(MemoryRecord::pinned).reversed()
            .thenComparing(r -> r.createdTime() == null ? Instant.EPOCH : r.createdTime(),
                Comparator.reverseOrder()));
        List<HeldMemory> held = new ArrayList<>();
        for (MemoryRecord r : records) {
            // hiddenBy is checked again after the conversion, on top of the hidden-tag filter in
            // the reads, so a hidden record never reaches a decision.
            HeldMemory m = HeldMemory.from(r, profile);
            if (m.hiddenBy(profile)) {
                continue;
            }
            held.add(m);
        }
        // Returned as an unmodifiable copy, because its size is later reported as held and its
        // records are indexed for the applier.
        return List.copyOf(held);
    }

    private void decide(MemoryScope scope, MemoryCurateRequest request, CurateProfile profile,
                        List<HeldMemory> held, LlmProvider llm, ActionListener<MemoryCurateResponse> listener) {
        // A present exchange selects exchange mode; every other request goes to facts mode.
        if (request.exchange() != null) {
            decideExchange(scope, request, profile, held, llm, listener);
        } else {
            decideFacts(scope, request, profile, held, llm, listener);
        }
    }

    // --- exchange mode ----------------------------------------------------

    private void decideExchange(MemoryScope scope, MemoryCurateRequest request, CurateProfile profile,
                                List<HeldMemory> held, LlmProvider llm, ActionListener<MemoryCurateResponse> listener) {
        // The caller's own operations - the model-free path.
        if (request.ops() != null) {
            // The caller's ops go straight to the Reconciler with the exchange; no model is
            // called, and via is recorded as caller with no model id.
            List<Decision> decisions = Reconciler.reconcile(profile, held, request.ops(), request.exchange()).decisions();
            apply(scope, request, profile, held, "exchange", "caller", null, decisions, Map.of(), null, listener);
            return;
        }
        // No chat model configured: nothing is decided, and the result says so.
        if (llm == null) {
            // An empty decision list sends apply down its no-write path, so the response stays
            // complete and carries this note as the only explanation.
            apply(scope, request, profile, held, "exchange", "none", null, List.of(), Map.of(), 
                "no chat model is configured (plugins.memory.llm.provider); "
                    + "supply [ops] to curate by the rules alone",
                listener);
            return;
        }

        // Model-backed: the model proposes, the reconciler decides.
        llm.complete(CuratePrompts.curator(profile), CuratePrompts.curatorInput(profile, held, request.exchange()),
            ActionListener.wrap(reply -> {
                // The model's text is parsed into ops, a malformed flag and a count of ignored
                // entries; the Reconciler sees only the ops.
                OpParser.Parsed parsed = OpParser.parseReply(reply);
                // Copied into a mutable list so refusals for a bad reply can be added after the
                // reconciler's own decisions.
                List<Decision> decisions = new ArrayList<>(
                    Reconciler.reconcile(profile, held, parsed.ops(), request.exchange()).decisions());
                // A bad reply is reported as a refusal, never retried.
                if (parsed.malformed()) {
                    // A refusal with no op and no result only explains; apply filters on accepted,
                    // so it never reaches the writer.
                    decisions.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED,
                        "the model's reply held no JSON array of operations"));
                } else if (parsed.ignored() > 0) {
                    decisions.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED,
                        parsed.ignored() + " entries were not operations"));
                }
                // The model id is recorded on both paths; a failed model call still answers the
                // listener normally, with no decisions and the error text as the note, instead of
                // calling onFailure.
                apply(scope, request, profile, held, "exchange", "model", llm.modelId(), decisions, Map.of(), null, listener);
            }, e -> apply(scope, request, profile, held, "exchange", "model", llm.modelId(), List.of(), Map.of(), 
                "the model call failed, nothing was changed: " + e.getMessage(), listener)));
    }

    // --- facts mode -------------------------------------------------------

    private void decideFacts(MemoryScope scope, MemoryCurateRequest request, CurateProfile profile,
                             List<HeldMemory> held, LlmProvider llm, ActionListener<MemoryCurateResponse> listener) {
        // The current UTC month and the request's [older] setting.
        Consolidator.Options opts = new Consolidator.Options(
            YearMonth.now(ZoneOffset.UTC).toString(), request.older());

        // The plan is made without the model and is reused by withReply or byRules together with
        // the same opts, so both ways of deciding start from the same plan.
        Consolidator.Plan plan = Consolidator.prepare(profile, held, request.facts(), opts);

        // The model is asked only when one is configured and the plan reports it is worth one;
        // otherwise the rules decide alone and the response carries no model id.
        if (llm != null && plan.worthAModel()) {
            llm.complete(CuratePrompts.consolidator(profile), CuratePrompts.consolidatorInput(profile, held, plan, request.older()),
                ActionListener.wrap(reply -> finishFacts(scope, request, profile, held,
                    Consolidator.withReply(profile, held, plan, reply, opts), llm.modelId(), listener), e -> {
                    // The model failed: the rules decide alone.
                    Consolidator.Outcome rules = Consolidator.byRules(profile, held, plan, opts);
                    // The rules' decisions are copied and a MALFORMED refusal is added, so the
                    // response shows the model failed even though the rules' ops may still be
                    // applied.
                    List<Decision> ds = new ArrayList<>(rules.decisions());
                    ds.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED, "the model call failed; the rules decided alone: " + e.getMessage()));
                    // The outcome is rebuilt with via set to rules, keeping the rules' ops and
                    // evidence; the model id is still passed, so the record names the model that
                    // failed.
                    finishFacts(scope, request, profile, held,
                        new Consolidator.Outcome(rules.ops(), ds, "rules", rules.evidence()), llm.modelId(), listener);
                }));
        } else {
            finishFacts(scope, request, profile, held, Consolidator.byRules(profile, held, plan, opts), null, listener);
        }
    }

    /** The reconciler still gets the last word on a consolidator's operations,
     *  whoever proposed the plan. Its codes fold into the consolidator's own
     *  decisions so one record explains one operation. */
    private void finishFacts(MemoryScope scope, MemoryCurateRequest request, CurateProfile profile,
                             List<HeldMemory> held, Consolidator.Outcome outcome, String modelId,
                             ActionListener<MemoryCurateResponse> listener) {
        // The consolidator's ops are checked again in FACTS mode with no exchange.
        Reconciler.Result check = Reconciler.reconcile(profile, held, outcome.ops(), null, CurateProfile.Mode.FACTS);
        Map<CurateOp, Decision> verdict = new HashMap<>();
        for (Decision d : check.decisions()) {
            // putIfAbsent keeps the first verdict for each op, so if the reconciler rules twice on
            // equal ops, the later ruling is ignored.
            verdict.putIfAbsent(d.proposed(), d);
        }

        List<Decision> decisions = new ArrayList<>();
        Map<CurateOp, Set<String>> evidence = new HashMap<>();
        for (Decision d : outcome.decisions()) {
            // Only accepted consolidator decisions are looked up, by the op they would apply;
            // refusals, and accepted decisions the reconciler did not rule on, pass through
            // unchanged.
            Decision v = d.accepted() ? verdict.get(d.result()) : null;
            if (v == null) {
                decisions.add(d);
                if (d.accepted()) {
                    // Evidence is keyed by the op that will actually be applied, which the applier
                    // receives together with the decisions.
                    evidence.put(d.result(), outcome.evidenceOf(d.result()));
                }
                continue;
            }
            if (v.accepted()) {
                // Accepted by both: keep the consolidator's decision and add the
                // reconciler's codes other than ACCEPTED.
                List<ReasonCode> codes = new ArrayList<>(d.codes());
                for (ReasonCode c : v.codes()) {
                    if (c != ReasonCode.ACCEPTED && !codes.contains(c)) {
                        codes.add(c);
                    }
                }
                // The reconciler's result replaces the consolidator's, so any rewrite by the
                // reconciler is what gets applied, while the proposed op and detail stay the
                // consolidator's. For example, codes [X] merged with a verdict of [ACCEPTED, Y]
                // become [X, Y].
                decisions.add(new Decision(d.proposed(), v.result(), codes, d.detail()));
                // Evidence is filed under the reconciler's result but read from the consolidator's
                // result, where the outcome holds it.
                evidence.put(v.result(), outcome.evidenceOf(d.result()));
            } else {
                List<ReasonCode> codes = new ArrayList<>(d.codes());
                codes.add(v.refusal());
                // A veto turns the decision into a refusal with a null result: the refusal code is
                // added and the reconciler's detail replaces the consolidator's; with no proposed
                // op, the consolidator's result is shown as what was proposed.
                decisions.add(new Decision(d.proposed() == null ? d.result() : d.proposed(), null, codes, v.detail()));
            }
        }
        apply(scope, request, profile, held, "facts", outcome.via(), modelId, decisions, evidence, null, listener);
    }

    // --- application ------------------------------------------------------

    private void apply(MemoryScope scope, MemoryCurateRequest request, CurateProfile profile, List<HeldMemory> held,
                       String mode, String via, String modelId, List<Decision> decisions, 
                       Map<CurateOp, Set<String>> evidence, String note, ActionListener<MemoryCurateResponse> listener) {
        // A fresh id ties together the log line, the summary audit entry and every decision entry
        // of this one pass.
        String pass = UUIDs.randomBase64UUID();
        List<Decision> accepted = decisions.stream().filter(Decision::accepted).toList();

        // Dry runs and passes with nothing accepted write nothing and report complete with no
        // applied changes, but they are still recorded.
        if (request.dryRun() || accepted.isEmpty()) {
            MemoryCurateResponse r = new MemoryCurateResponse(mode, profile.name(), via, modelId, request.dryRun(),
                held.size(), decisions, List.of(), true, note);
            record(pass, scope, r);
            listener.onResponse(r);
            return;
        }

        // Held records indexed by id for the applier; LinkedHashMap keeps them in held order.
        Map<String, HeldMemory> byId = new LinkedHashMap<>();
        for (HeldMemory m : held) {
            byId.put(m.id(), m);
        }
        // Facts the caller handed in may carry the caller's own source; everything
        // else keeps the profile's source.
        String source = (request.facts() != null && request.source() != null) ? request.source() : profile.source();

        // Only accepted decisions are handed over; result.applied() lists what was written, and
        // result.failure() is set when the applier stopped part way.
        CurateApplier.apply(writer, scope, profile, byId, source, accepted, evidence, ActionListener.wrap(result -> {
            // With nothing applied there is nothing to make visible, so the refresh is skipped.
            if (result.applied().isEmpty()) {
                respondApplied(pass, scope, profile, held, decisions, mode, via, modelId, note, accepted, result, listener);
                return;
            }
            // Refresh so the applied changes are visible before answering.
            writer.refresh(scope, ActionListener.wrap(
                ok -> respondApplied(pass, scope, profile, held, decisions, mode, via, modelId, note, accepted, result, listener),
                e -> {
                    // A failed refresh still answers.
                    logger.warn("memory curate pass [" + pass + "] could not refresh after its changes", e);
                    // The changes are already written, so a failed refresh is logged and the
                    // response is still sent, without reporting the refresh failure.
                    respondApplied(pass, scope, profile, held, decisions, mode, via, modelId, note, accepted, result, listener);
                }));
        }, listener::onFailure));
    }

    private void respondApplied(String pass, MemoryScope scope, CurateProfile profile, List<HeldMemory> held,
            List<Decision> decisions, String mode, String via, String modelId, String note, List<Decision> accepted,
            CurateApplier.Result result, ActionListener<MemoryCurateResponse> listener) {
        // complete means the applier returned no failure; a stopped pass replaces any earlier note
        // with, for example, "stopped after 2 of 5 change(s): " followed by the failure's message.
        boolean complete = result.failure() == null;
        if (!complete) {
            logger.warn("memory curate pass [" + pass + "] stopped after "
                + result.applied().size() + " change(s)", result.failure());
        }
        // dryRun is false here because apply has already returned for dry runs.
        MemoryCurateResponse r = new MemoryCurateResponse(mode, profile.name(), via, modelId, false, held.size(),
            decisions, result.applied(), complete,
            complete ? note
                : "stopped after " + result.applied().size() + " of " + accepted.size()
                    + " change(s): " + result.failure().getMessage());
        record(pass, scope, r);
        listener.onResponse(r);
    }

    // --- audit ------------------------------------------------------------

    private void record(String pass, MemoryScope scope, MemoryCurateResponse r) {
        // One try covers the log line and all the store entries, so an exception part way through
        // skips the rest of the audit and the caller still gets its response.
        try {
            // The log line first, then the audit store entries.
            String codes = r.decisions().stream()
                .map(d -> d.codes().stream().map(ReasonCode::toWire).collect(Collectors.joining("+")))
                .collect(Collectors.joining(","));
            // The rules field is each decision's wire codes joined by + and the decisions joined
            // by commas, in decision order.
            AUDIT.info("memory curate pass=[{}] org=[{}] user=[{}] mode=[{}] profile=[{}] via=[{}] held=[{}] "
                    + "decisions=[{}] applied=[{}] refused=[{}] dry_run=[{}] complete=[{}] rules=[{}]", pass,
                scope.tenant(), scope.user(), r.mode(), r.profile(), r.via(), r.held(), r.decisions().size(),
                r.applied().size(), r.refused().size(), r.dryRun(), r.complete(), codes);

            // One summary entry for the pass, one per decision.
            audit.record(AuditOp.CURATE, scope, null, r.applied().size(), r.complete() ? "ok" : "error",
                passNote(pass, r));
            // n numbers every decision in order, while a only moves forward when an applied change
            // is taken.
            int n = 0;
            List<AppliedChange> applied = r.applied();
            int a = 0;
            for (Decision d : r.decisions()) {
                // Changes are matched by position: each accepted decision takes the next applied
                // change, so once the changes run out, as after a stopped pass, later accepted
                // decisions get none; in a dry run none is taken.
                AppliedChange change = (d.accepted() && a < applied.size() && !r.dryRun()) ? applied.get(a++) : null;
                // The target is the result op's id when it has one, otherwise the matched change's
                // id, for example a new fact that got its id on write; otherwise null.
                String target = d.result() != null && d.result().id() != null ? d.result().id()
                    : (change == null ? null : change.id());
                // Each decision entry counts 1 when it took a change and 0 otherwise, and always
                // has status ok; only the pass entry above carries the error status.
                audit.record(AuditOp.CURATE, scope, target, change == null ? 0L : 1L, "ok", decisionNote(pass, n++, d, change));
            }
        } catch (Exception e) {
            // Curation already happened; failing to describe it must not take the
            // answer down with it.
            logger.debug("memory curate audit skipped: {}", e.toString());
        }
    }

    /**
     * Builds the summary JSON for the pass entry, with model and error written only when present;
     * an IOException here is caught in record.
     */
    private static String passNote(String pass, MemoryCurateResponse r) throws IOException {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.field("pass", pass);
            b.field("mode", r.mode());
            b.field("profile", r.profile());
            b.field("via", r.via());
            if (r.model() != null) {
                b.field("model", r.model());
            }
            b.field("held", r.held());
            b.field("decisions", r.decisions().size());
            b.field("applied", r.applied().size());
            b.field("refused", r.refused().size());
            b.field("dry_run", r.dryRun());
            b.field("complete", r.complete());
            if (r.error() != null) {
                b.field("error", r.error());
            }
            b.endObject();
            return b.toString();
        }
    }

    /**
     * Embeds the decision's own XContent under decision and, when a change was matched, that
     * change under applied.
     */
    private static String decisionNote(String pass, int n, Decision d, AppliedChange change) throws IOException {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            b.startObject();
            b.field("pass", pass);
            b.field("n", n);
            b.field("decision");
            d.toXContent(b, ToXContent.EMPTY_PARAMS);
            if (change != null) {
                b.field("applied");
                change.toXContent(b, ToXContent.EMPTY_PARAMS);
            }
            b.endObject();
            return b.toString();
        }
    }

    /**
     * Writing facts and clearing superseded ones.
     *
     * <p>It is an interface rather than MemoryService itself so the applier can
     * be given another writer.
     */
    public interface Writer {

        /**
         * The listener receives a String; memoryWriter passes through whatever rememberDeferred
         * reports.
         */
        void remember(MemoryScope scope, String text, boolean pinned, Map<String, String> tags,
                      ActionListener<String> listener);

        /**
         * memoryWriter answers with the deleted count for this single id.
         */
        void forget(MemoryScope scope, String id, ActionListener<Long> listener);

        /**
         * Makes everything written so far visible to reads.
         */
        void refresh(MemoryScope scope, ActionListener<Void> listener);
    }
}
