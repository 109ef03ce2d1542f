/*
 * The curator and consolidator prompts: system text from the profile, and input text listing held
 * memories, the exchange or the numbered facts as one JSON object per line under fixed section
 * headers.
 */
package io.skylite.memory.curate;

import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Prompt texts of the curator and the consolidator. */
public final class CuratePrompts {

    /** Section headers of the input texts, each on its own line. */
    private static final String HELD = "## HELD MEMORIES";
    /**
     * The system prompts name each section through these same constants, so changing a header's
     * text changes the prompt and the input together; the curator input writes HELD then EXCHANGE,
     * the consolidator input MONTH, OLDER, HELD, then FACTS.
     */
    private static final String EXCHANGE = "## EXCHANGE";
    private static final String FACTS = "## FACTS";
    private static final String MONTH = "## MONTH";
    private static final String OLDER = "## OLDER";

    /**
     * Only static methods here, so no instance is ever made.
     */
    private CuratePrompts() {}

    /** The curator's system prompt: rules, the profile's kinds, the reply format. */
    public static String curator(CurateProfile profile) {
        // The profile's rules sit between the op list and the small-talk line, and the reply
        // example uses the same op names as CurateOp.Type.toWire, with no id on add and no text or
        // kind on delete.
        return "You are the memory curator. You keep a small set of durable facts about the user correct after one "
            + "conversational exchange.\n"
            + "Read " + HELD + " and " + EXCHANGE + " in the input and propose operations:\n"
            + "- add: a new durable fact the user stated in the exchange that is not held yet;\n"
            + "- update: a held memory the user corrected or changed: give its id and the full corrected text;\n"
            + "- delete: a held memory the user said is no longer true or asked to forget: give its id.\n"
            + rules(profile)
            + "- Ignore small talk, one-off requests and what only the assistant said.\n"
            + "Reply with a JSON array only, no prose: "
            + "[{\"op\":\"add\",\"text\":\"...\",\"kind\":\"...\",\"why\":\"...\"},"
            + "{\"op\":\"update\",\"id\":\"...\",\"text\":\"...\",\"kind\":\"...\",\"why\":\"...\"},"
            + "{\"op\":\"delete\",\"id\":\"...\",\"why\":\"...\"}]. Reply [] when nothing should change.";
    }

    /** The curator's input: held memories, then the exchange. */
    public static String curatorInput(CurateProfile profile, List<HeldMemory> held, Exchange exchange) {
        // The held section must come first, since the curator prompt reads held ids before the
        // exchange.
        StringBuilder b = new StringBuilder();
        heldSection(b, profile, held);
        b.append(EXCHANGE).append('\n');
        Map<String, Object> ex = new LinkedHashMap<>();
        // A null exchange still writes the EXCHANGE line with both keys null, so the input always
        // has the same two sections.
        ex.put("user", exchange == null ? null : exchange.user());
        ex.put("assistant", exchange == null ? null : exchange.assistant());
        b.append(json(ex)).append('\n');
        return b.toString();
    }

    /** The consolidator's system prompt: merging rules, the profile's kinds, the reply format. */
    public static String consolidator(CurateProfile profile) {
        // The OLDER rule lets held memories win, so with a true flag the model may only add; each
        // reply's "facts" numbers point back to the n values written by consolidatorInput.
        return "You are the memory consolidator. You merge incoming facts about the user into the fewest, most "
            + "precise durable memories.\n"
            + "Read " + HELD + " and the numbered " + FACTS + " in the input. For each fact decide: already held "
            + "(leave it out); a more precise statement or a change of a held memory (update that id with one merged "
            + "text); no longer true per a held memory it retracts (delete that id); or new (add). Merge facts that say "
            + "the same thing into one add. Resolve relative dates against " + MONTH + ".\n"
            + rules(profile)
            + "- When " + OLDER + " is true the facts are older than what is held: held memories win, so only add "
            + "facts that are missing and never update or delete.\n"
            + "Reply with a JSON array only, no prose: "
            + "[{\"op\":\"add\",\"text\":\"...\",\"kind\":\"...\",\"facts\":[1,2],\"why\":\"...\"},"
            + "{\"op\":\"update\",\"id\":\"...\",\"text\":\"...\",\"kind\":\"...\",\"facts\":[3],\"why\":\"...\"},"
            + "{\"op\":\"delete\",\"id\":\"...\",\"facts\":[4],\"why\":\"...\"}]; \"facts\" lists the numbers of the "
            + "facts each operation reflects. Reply [] when nothing should change.";
    }

    /** The consolidator's input: month, older flag, held memories, then the numbered facts. */
    public static String consolidatorInput(CurateProfile profile, List<HeldMemory> held, Consolidator.Plan plan, boolean older) {
        StringBuilder b = new StringBuilder();
        // A null month is written as the word "unknown", so the MONTH section always has exactly
        // one value line under its header.
        b.append(MONTH).append('\n').append(plan.month() == null ? "unknown" : plan.month()).append('\n');
        // The boolean is appended as "true" or "false", the value the prompt's OLDER rule tests
        // for.
        b.append(OLDER).append('\n').append(older).append('\n');
        heldSection(b, profile, held);
        b.append(FACTS).append('\n');
        // One JSON line per candidate, in plan order; n is the number the model cites in "facts",
        // and related travels with it unchanged.
        for (Consolidator.Candidate c : plan.candidates()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("n", c.n());
            m.put("kind", c.kind());
            m.put("text", c.text());
            m.put("related", c.related());
            b.append(json(m)).append('\n');
        }
        return b.toString();
    }

    /**
     * Both prompts share this text: fixed rules, then one line per profile kind in profile order,
     * e.g. "  - identity: who the user is: name, birthday, home, nationality, family (pinned)" for
     * the neutral profile; a kind with no description prints its name alone.
     */
    private static String rules(CurateProfile profile) {
        StringBuilder b = new StringBuilder("Rules:\n")
            .append("- Each fact is one short third-person statement about the user (\"User ...\"); never advice, ")
            .append("an instruction or a question.\n")
            .append("- Use only ids listed in ").append(HELD).append(". Never add a fact that is already held; ")
            .append("update the held memory instead of adding a contradiction beside it.\n")
            .append("- Memories marked \"pinned\":true change only when the user explicitly says so.\n")
            .append("- Use only these kinds:\n");
        for (CurateProfile.Kind k : profile.kinds()) {
            b.append("  - ").append(k.name());
            if (k.description() != null) {
                b.append(": ").append(k.description());
            }
            if (k.pinned()) {
                b.append(" (pinned)");
            }
            b.append('\n');
        }
        if (profile.guidance() != null) {
            // Runs of whitespace, newlines included, collapse to one space so multi-line guidance
            // stays a single rule line; "be brief\n\tplease " becomes "be brief please".
            b.append("- ").append(profile.guidance().replaceAll("\\s+", " ").trim()).append('\n');
        }
        return b.toString();
    }

    /**
     * Each held memory becomes one JSON line in list order; an empty list leaves only the header,
     * and the pinned flag is the one the rules text refers to as "pinned":true.
     */
    private static void heldSection(StringBuilder b, CurateProfile profile, List<HeldMemory> held) {
        b.append(HELD).append('\n');
        for (HeldMemory m : held) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", m.id());
            o.put("kind", m.kind());
            o.put("pinned", Reconciler.isPinned(profile, m));
            o.put("text", m.text());
            b.append(json(o)).append('\n');
        }
    }

    /**
     * Keys come out in the LinkedHashMap's insertion order, so every line keeps a fixed field
     * order; the builder closes on exit and an IOException is rethrown unchecked so callers
     * declare none.
     */
    private static String json(Map<String, Object> o) {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            return b.map(o).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
