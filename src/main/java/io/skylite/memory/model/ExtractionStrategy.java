/*
 * The fact-extraction passes the Distiller runs over a transcript. Each strategy carries the system
 * prompt of its one LLM call (the transcript is the user prompt) and the fact type of what it extracts.
 * Every prompt asks for a bare JSON array of fact strings, which Distiller.parseFacts reads.
 */
package io.skylite.memory.model;

import java.util.List;
import java.util.Locale;

/** One extraction pass. Constant names feed stored ids through their fact type: keep them stable. */
public enum ExtractionStrategy {
    SEMANTIC(FactType.SEMANTIC,
        "extract the durable facts worth remembering about the user and their world: stable facts, decisions, "
            + "plans, events and context that will still be true later."),
    PREFERENCE(FactType.PREFERENCE,
        "extract the user's preferences: what they like or dislike, their habits, and how they want things done."),
    ENTITY(FactType.ENTITY,
        "extract the named entities the user cares about (people, organisations, places, products, projects), "
            + "each with what the conversation says about it.");

    private static final String HEAD = "You are a memory-extraction agent. From the conversation below, ";
    private static final String TAIL = " Write each item as one short, self-contained sentence in the third person. "
        + "Skip greetings, filler, questions and anything only true for the moment. Do not invent anything. "
        + "Return ONLY a JSON array of strings, for example [\"The user lives in Lisbon.\"], "
        + "or [] when there is nothing worth keeping.";

    private final FactType factType;
    private final String prompt;

    ExtractionStrategy(FactType factType, String task) {
        this.factType = factType;
        this.prompt = HEAD + task + TAIL;
    }

    /** The system prompt of this pass; the reply must be a JSON array of fact strings. */
    public String prompt() {
        return prompt;
    }

    /** The fact type the extracted facts are stored under. */
    public FactType factType() {
        return factType;
    }

    /** The passes run when a caller names none. */
    public static List<ExtractionStrategy> defaults() {
        return List.of(SEMANTIC, PREFERENCE);
    }

    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses a wire name (case-insensitive, trimmed); an unknown or null value is an {@link IllegalArgumentException}. */
    public static ExtractionStrategy fromWire(String value) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (ExtractionStrategy s : values()) {
            if (s.toWire().equals(v)) {
                return s;
            }
        }
        throw new IllegalArgumentException("unknown extraction strategy [" + value + "]; expected one of [semantic, preference, entity]");
    }
}
