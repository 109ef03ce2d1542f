/* Curate rules: the reconciler's decisions, lenient op parsing and the rule-based consolidation of facts. */
package io.skylite.memory.curate;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Plain unit tests of the curate rules with no node; every call uses the same neutral profile.
 */
class CurateRulesTest {
    private static final CurateProfile P = CurateProfile.neutral();

    /**
     * Only the id, text and kind vary; the other seven fields are empty, null or false.
     */
    private static HeldMemory held(String id, String text, String kind) {
        return new HeldMemory(id, text, kind, Map.of(), null, null, null, false, null, null);
    }

    /**
     * Maps each decision, in order, to "ok" or its refusal's wire name, so ops and outcomes pair
     * up by position.
     */
    private static List<String> outcomes(List<Decision> ds) {
        return ds.stream().map(d -> d.accepted() ? "ok" : d.refusal().toWire()).toList();
    }

    /** Reconciler: accepted add/update/delete and each refusal with its reason, in facts mode. */
    @Test
    void reconcilerDecisions() {
        List<HeldMemory> held = List.of(held("t", "User likes tea", "preference"), held("g", "User plays golf", "fact"),
            held("n", "User's name is Bob", "identity"));
        // By position: the delete of t after its update in the same batch is a conflict; the add
        // that differs from a held text only in case and punctuation is a duplicate; x is an
        // unknown id; both ops on the identity memory n are pinned; the second-person line is
        // advice; "music" is an unknown kind.
        List<CurateOp> ops = List.of(CurateOp.add("User plays chess", "fact"),
            CurateOp.update("t", "User likes green tea", null, null), CurateOp.delete("g", null),
            CurateOp.delete("t", null), CurateOp.add("user likes TEA.", "fact"), CurateOp.update("x", "User runs", "fact", null),
            CurateOp.update("n", "User's name is Robert", null, null), CurateOp.delete("n", null),
            CurateOp.add("You should drink more water", "fact"), CurateOp.add("User likes jazz", "music"));
        List<Decision> ds = Reconciler.reconcile(P, held, ops, null).decisions();
        assertEquals(List.of("ok", "ok", "ok", "conflict", "duplicate", "unknown_id", "pinned", "pinned", "advice",
            "unknown_kind"), outcomes(ds));
        // The update of t gave no kind, so the result keeps the held kind, preference.
        assertEquals("preference", ds.get(1).result().kind());
    }

    /** Reconciler: a pinned memory changes on the user's explicit word in the exchange, never on the assistant's. */
    @Test
    void pinnedNeedsUsersExplicitWord() {
        List<HeldMemory> held = List.of(held("n", "User's name is Bob", "identity"));
        List<CurateOp> ops = List.of(CurateOp.update("n", "User's name is Robert", null, null));
        // The user's own words state the new name, so the update is accepted with the EXPLICIT
        // code after ACCEPTED.
        Decision yes = Reconciler.reconcile(P, held, ops, new Exchange("Actually, my name is Robert", null)).decisions().get(0);
        assertEquals(List.of(ReasonCode.ACCEPTED, ReasonCode.EXPLICIT), yes.codes());
        // The same claim made only by the assistant leaves the memory pinned.
        Exchange assistant = new Exchange("hello", "Actually, your name is Robert");
        assertEquals(ReasonCode.PINNED, Reconciler.reconcile(P, held, ops, assistant).decisions().get(0).refusal());
        // The user names Rob, not Robert, so the statement does not match the update text and the
        // change is refused.
        Exchange other = new Exchange("Actually my name is Rob", null);
        assertEquals(ReasonCode.PINNED, Reconciler.reconcile(P, held, ops, other).decisions().get(0).refusal());
    }

    /** OpParser: the reply's array inside prose or code fences, ignored entries, malformed replies. */
    @Test
    void opParserReadsReplies() {
        // The example array in the prose before the fence is skipped and the fenced array is read;
        // "ADD" matches regardless of case and the text is trimmed; the bare 7 and the unknown
        // merge op make the two ignored entries; the numeric id 42 becomes the string "42", and
        // delete drops its text.
        OpParser.Parsed fenced = OpParser.parseReply("Format: [{op:'add',text:'eg'}], [1]. Mine:\n```json\n[{\"op\":\"ADD\",\"text\":\" User skis \","
            + "\"kind\":\"fact\"}, 7, {\"op\":\"merge\"}, {\"op\":\"delete\", \"id\": 42, \"text\":\"x\"}]\n```\nDone.");
        assertEquals(List.of(CurateOp.add("User skis", "fact"), CurateOp.delete("42", null)), fenced.ops());
        assertEquals(2, fenced.ignored());
        // An empty [] earlier in the prose does not stop the parser from reading the later ops
        // array, where "operation" is accepted as the op key.
        OpParser.Parsed prose = OpParser.parseReply("Nothing [] to do; ops: [{\"operation\":\"update\",\"id\":\"a\",\"text\":\"t\"}]");
        assertEquals(List.of(CurateOp.update("a", "t", null, null)), prose.ops());
        // A reply with no array, and one whose array never closes, are both marked malformed.
        assertTrue(OpParser.parseReply("I would not change anything.").malformed());
        assertTrue(OpParser.parseReply("[{\"op\":\"add\"").malformed());
    }

    /** OpParser.fromMap: each op type needs its own fields. */
    @Test
    void opParserFromMap() {
        // Update needs text, delete needs an id, add needs non-blank text, and op must be a
        // string; an add ignores any id it is given.
        assertNull(OpParser.fromMap(Map.of("op", "update", "id", "a")));
        assertNull(OpParser.fromMap(Map.of("op", "delete", "text", "t")));
        assertNull(OpParser.fromMap(Map.of("op", "add", "text", "  ")));
        assertNull(OpParser.fromMap(Map.of("op", 1, "text", "t")));
        assertEquals(CurateOp.add("t", null), OpParser.fromMap(Map.of("op", "add", "id", "a", "text", "t")));
    }

    /** Consolidator.byRules: fold into the more precise fact, refine, change, remove on negation; older facts only add. */
    @Test
    void consolidatorByRules() {
        List<HeldMemory> held = List.of(held("p", "User plays piano", "fact"), held("b", "User lives in Berlin", "fact"),
            held("s", "User smokes", "fact"), held("w", "User works at Acme as a chemist", "work"));
        List<CurateOp> facts = List.of(CurateOp.add("User bakes bread", "fact"), CurateOp.add("User bakes bread every Sunday", "fact"),
            CurateOp.add("User plays piano every evening", "fact"), CurateOp.add("User now lives in Paris", "fact"),
            CurateOp.add("User no longer smokes", "fact"), CurateOp.add("User works at Acme", "work"));
        Consolidator.Plan plan = Consolidator.prepare(P, held, facts, new Consolidator.Options("2025-06", false));
        Consolidator.Outcome out = Consolidator.byRules(P, held, plan, new Consolidator.Options("2025-06", false));
        // Adds carry a null id. The bread facts fold into the more precise one as a single ADD;
        // piano is refined, Berlin is changed, and smoking is removed on negation.
        assertEquals(List.of("ADD null", "UPDATE p", "UPDATE b", "DELETE s"), out.ops().stream().map(o -> o.type() + " " + o.id()).toList());
        assertEquals(2, out.evidenceOf(out.ops().get(0)).size());
        // The two covered decisions are the less precise bread fact and the work fact already held
        // in more detail; sorting makes the check independent of decision order.
        assertEquals(List.of("covered", "covered", "ok", "ok", "ok", "ok"), outcomes(out.decisions()).stream().sorted().toList());
        Consolidator.Outcome older = Consolidator.byRules(P, held, plan, new Consolidator.Options("2025-06", true));
        assertEquals(List.of("ADD null"), older.ops().stream().map(o -> o.type() + " " + o.id()).toList());
        // With the facts marked older, only the add survives, and the three changes to held
        // memories are refused as OLDER.
        assertEquals(3, older.decisions().stream().filter(d -> d.refusal() == ReasonCode.OLDER).count());
    }
}
