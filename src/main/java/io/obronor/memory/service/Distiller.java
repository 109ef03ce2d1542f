/*
 * Joins a transcript's turns into one newline-separated text, sends it to the LLM once per
 * extraction strategy, parses each reply into fact strings, embeds each strategy's facts in one
 * batch with the scope's resolved model, and indexes every fact as a long-term record under a
 * content-derived id. Strategies fan out concurrently and meet in one GroupedActionListener sized
 * to the strategy count. Inside each strategy, a second GroupedActionListener sized to the fact
 * count waits for every write. The caller's listener therefore gets one answer, either every
 * stored id or a failure. parseFacts is static and can be used on its own to turn loosely
 * formatted model output into facts.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.GroupedActionListener;
import io.skylite.core.xcontent.DeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.memory.model.ExtractionStrategy;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.provider.LlmProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Session distillation: turns a raw session transcript into long-term facts by running one
 * extraction call per {@link ExtractionStrategy}.
 *
 * <p>Each extracted fact is embedded with the model the scope resolves to and written to that
 * model's long-term index over the background write path under a deterministic id. Strategies run in parallel; their results are concatenated.
 */
public final class Distiller {

    private final MemoryStore store;
    /**
     * Resolves the scope's model, as remember does: its encoder supplies the vectors, its model id
     * and dimension are stamped on every record, its long-term index takes the facts and its usage
     * tag counts the calls.
     */
    private final EncoderRegistry encoders;
    private final LlmProvider llm;

    public Distiller(MemoryStore store, EncoderRegistry encoders, LlmProvider llm) {
        this.store = store;
        this.encoders = encoders;
        this.llm = llm;
    }

    /** Distills with the default strategies ({@link ExtractionStrategy#defaults()}). */
    public void distill(MemoryScope scope, List<String> turns, ActionListener<List<String>> listener) {
        distill(scope, turns, ExtractionStrategy.defaults(), listener);
    }

    /** Distills the transcript {@code turns} with an explicit strategy set; resolves to all stored ids. */
    public void distill(
        MemoryScope scope,
        List<String> turns,
        List<ExtractionStrategy> strategies,
        ActionListener<List<String>> listener
    ) {
        // Null or empty input on either side answers at once with an empty list, and neither the
        // LLM nor the encoder is called.
        if (turns == null || turns.isEmpty() || strategies == null || strategies.isEmpty()) {
            listener.onResponse(List.of());
            return;
        }
        String conversation = String.join("\n", turns);
        // Expects exactly strategies.size() results, one per distillOne call below. Each result is
        // that strategy's id list, and the lists are flattened into one list for the caller.
        GroupedActionListener<List<String>> perStrategy = new GroupedActionListener<>(
            ActionListener.wrap(results -> {
                List<String> all = new ArrayList<>();
                for (List<String> ids : results)
                    all.addAll(ids);
                listener.onResponse(all);
            }, listener::onFailure),
            strategies.size()
        );
        // Each call only starts asynchronous work; completion is driven by the grouped listener,
        // not by this loop.
        encoders.resolve(scope, ActionListener.wrap(model -> {
            for (ExtractionStrategy strategy : strategies)
                distillOne(model, scope, conversation, strategy, perStrategy);
        }, listener::onFailure));
    }

    private void distillOne(
        ResolvedModel model,
        MemoryScope scope,
        String conversation,
        ExtractionStrategy strategy,
        ActionListener<List<String>> listener
    ) {
        // one extraction call for this strategy's prompt
        llm.complete(strategy.prompt(), conversation, ActionListener.wrap(output -> {
            // An empty parse still reports an empty list rather than returning silently, because
            // the outer group counts one response per strategy.
            List<String> facts = parseFacts(output);
            if (facts.isEmpty()) {
                listener.onResponse(List.of());
                return;
            }
            // embed the whole strategy's facts in one batch, then store them over the background path
            model.encoder().embedBatch(facts, model.usageTag(), ActionListener.wrap(vectors -> {
                // Sized to facts.size() because the loop below issues exactly one write per fact,
                // each reporting into this group. The collected ids are copied into a mutable
                // list.
                GroupedActionListener<String> group = new GroupedActionListener<>(
                    ActionListener.wrap(ids -> listener.onResponse(new ArrayList<>(ids)), listener::onFailure),
                    facts.size()
                );
                // One timestamp is taken for the whole batch, so every fact from this extraction
                // shares the same created and last-used time.
                Instant now = Instant.now();
                // vectors.get(i) pairs with facts.get(i) because embedBatch keeps input order. Two
                // identical facts in one reply derive the same id, so both writes target one
                // document.
                for (int i = 0; i < facts.size(); i++) {
                    // deterministic id from scope, fact type and fact text; the write targets the
                    // long-term index of the scope's resolved model
                    MemoryRecord record = MemoryRecord.builder()
                        .id(MemoryIds.distilledId(scope, strategy.factType().name(), facts.get(i)))
                        .scope(scope)
                        .memory(facts.get(i))
                        .factType(strategy.factType())
                        .salience(1.0f)
                        .createdTime(now)
                        .lastUsedTime(now)
                        .build()
                        .withEmbedding(vectors.get(i), model.encoder().modelId(), model.encoder().dimension());
                    store.indexLongTerm(
                        model.longTermIndex(),
                        record,
                        MemoryStore.WritePath.BACKGROUND,
                        group
                    );
                }
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * Parses an extraction strategy's output to a list of fact strings. The output is expected to be
     * a JSON array, but approximations are accepted too. This is tiered:
     *
     * <ol>
     *   <li>candidate substring from the first {@code [} to the last {@code ]}; try strict JSON;</li>
     *   <li>if there is no such substring or it fails to parse, fall back to a LENIENT bullet/line
     *       extraction that salvages the facts from a bulleted or mis-delimited list.</li>
     * </ol>
     */
    public static List<String> parseFacts(String output) {
        // Null, empty or whitespace-only output yields an empty list without any parsing.
        if (output == null || output.isBlank())
            return List.of();
        String trimmed = output.trim();
        // Taking the first [ and the last ] ignores prose around the array. For example, 'Facts:
        // ["a", "b"] done' gives the candidate ["a", "b"] and the facts a and b.
        int start = trimmed.indexOf('['), end = trimmed.lastIndexOf(']');
        if (start >= 0 && end > start) {
            List<String> facts = tryJsonArray(trimmed.substring(start, end + 1));
            // A valid empty array returns an empty list here and does not fall through to line
            // salvage. Only null, meaning not an array or not valid JSON, does.
            if (facts != null)
                return facts;
        }
        // Runs on the whole trimmed text, not on the bracket substring, so lines before and after
        // a list also become facts.
        return lenientLines(trimmed);
    }

    /** Strictly parses {@code json} as a string array; {@code null} if it isn't one (leaves the
     *  caller to fall back to {@link #lenientLines}). */
    private static List<String> tryJsonArray(String json) {
        try (
            XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, json)
        ) {
            // Anything other than a leading array, such as an object, counts as not-an-array.
            if (parser.nextToken() != XContentParser.Token.START_ARRAY)
                return null;
            List<String> facts = new ArrayList<>();
            XContentParser.Token token;
            while ((token = parser.nextToken()) != XContentParser.Token.END_ARRAY) {
                if (token == XContentParser.Token.VALUE_STRING) {
                    // Strings are trimmed and blank ones dropped, so [" a ", ""] yields just a.
                    String s = parser.text().trim();
                    if (!s.isEmpty())
                        facts.add(s);
                } else {
                    // ignore anything else (nested objects from mis-format, numbers, ...), with
                    // every value inside a nested object or array
                    parser.skipChildren();
                }
            }
            return facts;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Salvages facts from a near-JSON / bulleted response: drops the array brackets, splits lines,
     * strips a leading bullet ({@code -}, {@code *}, {@code •}, {@code 1.}), a trailing comma, and
     * surrounding quotes. Every remaining non-empty line becomes a fact.
     */
    private static List<String> lenientLines(String text) {
        List<String> facts = new ArrayList<>();
        // Splits on Unix or Windows line endings, so a reply that puts the whole list on one line
        // stays a single fact.
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.equals("[") || line.equals("]"))
                continue;
            // An array bracket sharing a line with a quoted fact is dropped too, so '["likes tea",'
            // keeps just likes tea.
            line = line.replaceFirst("^\\[\\s*(?=\")", "").replaceFirst("(?<=\")\\s*]$", "");
            // The marker must be followed by whitespace. '- likes tea' and '2) likes tea' lose
            // their markers, while '-5 degrees' is kept as is.
            line = line.replaceFirst("^([-*•]|\\d+[.)])\\s+", ""); // bullet / numbered-list marker
            // The comma is removed before the quotes, so a JSON-style line "likes tea", first
            // loses its comma and then both quotes, leaving likes tea.
            line = line.replaceAll(",\\s*$", ""); // trailing comma
            // Each quote is removed on its own, so a line with a quote at only one end also loses
            // it.
            line = line.replaceAll("^\"|\"$", ""); // surrounding quotes
            line = line.trim();
            if (!line.isEmpty())
                facts.add(line);
        }
        return facts;
    }

}
