/*
 * The learn prompt: documents are grouped into batches (one model call each) by the profile's
 * batch_documents and batch_chars; the system prompt names the profile's fact kinds and the reply
 * format (one JSON object of facts and observations, read by Extraction.fromReply); the input lists
 * the batch's documents in numbered blocks.
 */
package io.skylite.memory.learn;

import io.skylite.memory.curate.CurateProfile;

import java.util.ArrayList;
import java.util.List;

/** Learn prompt building and batching. */
public final class LearnPrompts {

    /** One document as the model sees it (id, ISO day or null, title, sender, text). */
    public record Shown(String id, String date, String title, String from, String text) {}

    private static final String TRUNCATED = "\n[... truncated]";

    private LearnPrompts() {}

    /** Batches of documents ({id, date, title, from, text} each); a text longer than one batch is cut. */
    public static List<List<Shown>> batches(LearnProfile profile, List<String[]> documents) {
        final List<List<Shown>> out = new ArrayList<>();
        List<Shown> current = new ArrayList<>();
        int chars = 0;
        for (String[] d : documents) {
            String text = d[4] == null ? "" : d[4];
            if (text.length() > profile.batchChars()) {
                text = text.substring(0, profile.batchChars()) + TRUNCATED;
            }
            final int size = text.length() + (d[2] == null ? 0 : d[2].length()) + (d[3] == null ? 0 : d[3].length());
            if (current.isEmpty() == false
                && (current.size() >= profile.batchDocuments() || chars + size > profile.batchChars())) {
                out.add(current);
                current = new ArrayList<>();
                chars = 0;
            }
            current.add(new Shown(d[0], d[1], d[2], d[3], text));
            chars += size;
        }
        if (current.isEmpty() == false) {
            out.add(current);
        }
        return out;
    }

    /** The system prompt: the task, the profile's fact kinds, the rules and the reply format. */
    public static String system(CurateProfile profile, LearnProfile learn) {
        final StringBuilder b = new StringBuilder();
        b.append("MEMORY LEARN. You read documents about one user and propose what is worth remembering about "
            + "them long-term.\n\n");
        b.append("Propose two things:\n");
        b.append("1. facts: durable facts about the user (who they are, what they have, prefer, plan, decided or "
            + "changed), each one short self-contained sentence about the user, of one of these kinds:\n");
        for (CurateProfile.Kind k : profile.kinds()) {
            b.append("- ").append(k.name());
            if (k.description() != null && k.description().isBlank() == false) {
                b.append(": ").append(k.description());
            }
            b.append('\n');
        }
        b.append("2. observations: single events the documents record (an order, a booking, a payment, a trip, "
            + "a meeting), each with a short lower-case type, its subject (who or what, with no personal details) "
            + "and its date (YYYY-MM-DD) when known. Repeated events are counted into patterns later: report every "
            + "occurrence and do not summarise them yourself.\n");
        if (learn.observationTypes().isEmpty() == false) {
            b.append("Observation types (use only these): ").append(String.join(", ", learn.observationTypes()))
                .append('\n');
        }
        b.append("\nRules:\n");
        b.append("- Only what the documents state about the user; no guesses, no advice, no instructions.\n");
        b.append("- Never include card, bank account or identity numbers, keys, e-mail addresses or phone numbers.\n");
        b.append("- Name the document each item comes from by its id in \"doc\".\n");
        b.append("\nReply with one JSON object and nothing else:\n");
        b.append("{\"facts\":[{\"doc\":\"<document id>\",\"text\":\"<fact>\",\"kind\":\"<kind>\"}],"
            + "\"observations\":[{\"doc\":\"<document id>\",\"type\":\"<type>\",\"subject\":\"<subject>\","
            + "\"date\":\"YYYY-MM-DD\",\"detail\":\"<optional detail>\"}]}\n");
        b.append("Use empty lists when there is nothing to learn.");
        return b.toString();
    }

    /** The input of one model call: the optional older-window note, then each document in a numbered block. */
    public static String input(List<Shown> batch, String olderNote) {
        final StringBuilder b = new StringBuilder();
        if (olderNote != null) {
            b.append("Note: ").append(olderNote).append("\n\n");
        }
        b.append("Documents (").append(batch.size()).append("):\n");
        int n = 0;
        for (Shown s : batch) {
            n++;
            b.append("\n--- document ").append(n).append(" ---\n");
            b.append("id: ").append(s.id()).append('\n');
            b.append("date: ").append(s.date() == null ? "undated" : s.date()).append('\n');
            if (s.title() != null) {
                b.append("title: ").append(oneLine(s.title())).append('\n');
            }
            if (s.from() != null) {
                b.append("from: ").append(oneLine(s.from())).append('\n');
            }
            b.append("text:\n").append(s.text()).append('\n');
            b.append("--- end of document ").append(n).append(" ---\n");
        }
        return b.toString();
    }

    private static String oneLine(String s) {
        return s.replaceAll("\\s+", " ").trim();
    }
}
