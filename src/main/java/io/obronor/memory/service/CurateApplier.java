/*
 * Applies a curation pass's accepted decisions through the writer in list order, one asynchronous
 * step at a time. apply starts a chain in next. Each step handles one ADD, UPDATE or DELETE,
 * records an AppliedChange when the writer succeeds, and moves to the next index from inside the
 * writer's callback. The listener always gets a Result rather than onFailure: the changes that
 * landed, plus either the exception that stopped the chain or null. The applied list is shared
 * along the chain and copied whenever it is handed out.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.memory.curate.AppliedChange;
import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.CurateProfile;
import io.skylite.memory.curate.Decision;
import io.skylite.memory.curate.Evidence;
import io.skylite.memory.curate.HeldMemory;
import io.skylite.memory.curate.Reconciler;
import io.skylite.memory.model.MemoryScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Applies the accepted ops of a curation pass one after another through the {@link CurateService.Writer}.
 * It records only {@link AppliedChange}s that actually landed and stops at the first failure.
 *
 * <p>An update writes the corrected memory first and only then forgets the original, so a failure between
 * the two steps leaves a duplicate rather than a hole.</p>
 */
final class CurateApplier {

    private CurateApplier() {}

    /**
     * failure is null only when every decision was applied; applied then holds exactly one entry
     * per accepted decision.
     */
    record Result(List<AppliedChange> applied, Exception failure) {}

    static void apply(
        CurateService.Writer writer,
        MemoryScope scope,
        CurateProfile profile,
        Map<String, HeldMemory> held,
        String source,
        List<Decision> accepted,
        ActionListener<Result> listener
    ) {
        // Delegates with an empty evidence map, so every op looks up an empty reflected set.
        apply(writer, scope, profile, held, source, accepted, Map.of(), listener);
    }

    static void apply(
        CurateService.Writer writer,
        MemoryScope scope,
        CurateProfile profile,
        Map<String, HeldMemory> held,
        String source,
        List<Decision> accepted,
        Map<CurateOp, Set<String>> evidence,
        ActionListener<Result> listener
    ) {
        // Starts at index 0 with a fresh list that every later step appends to.
        next(writer, scope, profile, held, source, accepted, evidence, 0, new ArrayList<>(), listener);
    }

    private static void next(
        CurateService.Writer writer,
        MemoryScope scope,
        CurateProfile profile,
        Map<String, HeldMemory> held,
        String source,
        List<Decision> accepted,
        Map<CurateOp, Set<String>> evidence,
        int i,
        List<AppliedChange> applied,
        ActionListener<Result> listener
    ) {
        // Terminal case. It is also reached at once when accepted is empty, which gives an empty
        // applied list and no failure.
        if (i >= accepted.size()) {
            listener.onResponse(new Result(List.copyOf(applied), null));
            return;
        }
        Decision d = accepted.get(i);
        CurateOp op = d.result();
        // Evidence is keyed by the op itself, so an op absent from the map reflects nothing.
        Set<String> reflects = evidence.getOrDefault(op, Set.of());
        // The next step starts only from a writer callback, so writes never overlap and land in
        // the order of accepted.
        Runnable proceed = () -> next(writer, scope, profile, held, source, accepted, evidence, i + 1, applied, listener);
        // A failure is delivered through onResponse with the changes made so far, and later
        // decisions are not attempted.
        Consumer<Exception> stop = e -> listener.onResponse(new Result(List.copyOf(applied), e));

        switch (op.type()) {
            case ADD -> {
                // An ADD is pinned only when its kind is among the profile's pinned kinds.
                boolean pinned = profile.pinnedKinds().contains(op.kind());
                Map<String, String> tags = new LinkedHashMap<>();
                tags.put("kind", op.kind());
                tags.put("source", source);
                tags.put("pinned", Boolean.toString(pinned));
                // Persist what this memory reflects.
                String ev = Evidence.join(Set.of(), reflects);
                if (ev != null) tags.put(Evidence.TAG, ev);
                writer.remember(scope, op.text(), pinned, tags, ActionListener.wrap(
                    (String id) -> {
                        applied.add(new AppliedChange(
                            CurateOp.Type.ADD, id, null, null, op.text(), op.kind(), pinned, d.codes()
                        ));
                        proceed.run();
                    },
                    stop
                ));
            }
            case UPDATE -> {
                // The op's id is looked up in held, the memories the pass was decided against; the
                // held copy supplies the id, scope, tags and text being replaced.
                HeldMemory was = held.get(op.id());
                MemoryScope where = writeScope(scope, was);
                // A pin carries over: if the old memory is pinned, the revision stays pinned even
                // when its new kind is not a pinned kind.
                boolean pinned = profile.pinnedKinds().contains(op.kind()) || Reconciler.isPinned(profile, was);
                // Starting from a copy of the old tags keeps any other tags. Kind, source and
                // pinned are then overwritten, and topic only when the old memory has one.
                Map<String, String> tags = new LinkedHashMap<>(was.tags());
                tags.put("kind", op.kind());
                // The original memory's source wins over this pass's source, so a revision keeps
                // its first source.
                tags.put("source", was.source() != null ? was.source() : source);
                tags.put("pinned", Boolean.toString(pinned));
                if (was.topic() != null) tags.put("topic", was.topic());
                // A revision accumulates provenance: the original evidence is carried forward and this
                // pass's reflected turns are added.
                String ev = Evidence.join(was.evidence(), reflects);
                if (ev != null) tags.put(Evidence.TAG, ev);
                // Write-then-delete: land the corrected body first, then retire the original. If the
                // replacement write fails the original is not touched.
                writer.remember(where, op.text(), pinned, tags, ActionListener.wrap(
                    (String newId) -> {
                        AppliedChange change = new AppliedChange(
                            CurateOp.Type.UPDATE, newId, was.id(), was.text(), op.text(), op.kind(), pinned, d.codes()
                        );
                        // Same id: the original was overwritten in place, so there is nothing to forget.
                        if (newId.equals(was.id())) {
                            applied.add(change);
                            proceed.run();
                            return;
                        }
                        writer.forget(where, was.id(), ActionListener.wrap(
                            (Long ignored) -> {
                                applied.add(change);
                                proceed.run();
                            },
                            e -> {
                                // The correction landed but the original is still on file: report it.
                                applied.add(change);
                                // The change is still recorded because the new memory exists, but
                                // the chain stops with both copies on file.
                                stop.accept(new IllegalStateException(
                                    "the correction [" + newId + "] was written but the original [" + was.id()
                                        + "] could not be forgotten: " + e.getMessage(), e));
                            }
                        ));
                    },
                    stop
                ));
            }
            case DELETE -> {
                HeldMemory was = held.get(op.id());
                writer.forget(writeScope(scope, was), was.id(), ActionListener.wrap(
                    (Long ignored) -> {
                        // The text and pinned flag come from the held copy, so the result shows
                        // what was removed.
                        applied.add(new AppliedChange(
                            CurateOp.Type.DELETE, was.id(), null, was.text(), null, null, was.pinned(), d.codes()
                        ));
                        proceed.run();
                    },
                    stop
                ));
            }
        }
    }

    /** Writes land where the copy being replaced lives, keeping the caller's tenant and user when set. */
    static MemoryScope writeScope(MemoryScope caller, HeldMemory was) {
        // A held memory without its own scope is treated as living in the caller's scope.
        MemoryScope own = was.scope() == null ? caller : was.scope();
        // Example: a caller with tenant "acme" and a null user, and a held copy in namespace "n"
        // owned by "bob", gives tenant acme, namespace n and user bob.
        return new MemoryScope(
            caller.tenant() != null ? caller.tenant() : own.tenant(),
            own.namespace(),
            own.agent(),
            own.session(),
            caller.user() != null ? caller.user() : own.user()
        );
    }
}
