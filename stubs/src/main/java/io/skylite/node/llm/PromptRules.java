/*
 * Stand-in for a chat model's answers (used by ChatServer): recognises the memory module's prompts by their system
 * text and computes each reply from the prompt's own text by plain rules: first-person statements become third-person
 * facts, kinds follow from cue words, curate ops from word overlap with the held memories, observations from event words.
 */
package io.skylite.node.llm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/** Prompt recognition and rule-made replies. */
final class PromptRules {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> STOP = Set.of(("a an the is are was were be been am to of in on at for and or with "
        + "that this it as by from has have had do does user i me my we our you your they them their s so please").split(" "));
    /** Words that only mark a change or a retraction. */
    private static final Set<String> MARKERS = Set.of(("actually forget delete remove erase no longer not anymore stopped "
        + "quit now moved changed switched instead new wrong").split(" "));
    /** Cue word to the word kind descriptions use for it. */
    private static final Map<String, String> CUES = new HashMap<>();
    static {
        for (String p : ("love:like prefer:like enjoy:like hate:like dislike:like favourite:like favorite:like live:home "
            + "moved:home born:home work:job employed:job company:employer going:plan will:plan wife:family "
            + "husband:family son:family daughter:family partner:family dog:pet cat:pet").split(" ")) {
            CUES.put(p.split(":")[0], p.split(":")[1]);
        }
    }
    private static final Set<String> KEEP = Set.of(("will would can could should may might must did was had used can't "
        + "won't didn't went got made met became paid").split(" "));
    private static final Pattern PREFERENCE = Pattern.compile(
        "(?i)\\b(likes?|loves?|prefers?|hates?|dislikes?|enjoys?|wants?|always|never|favou?rite)\\b");
    private static final Pattern NOT_A_STATEMENT = Pattern.compile("(?i)^(hi|hello|hey|thanks|thank you|ok|okay|bye|"
        + "please|can|could|would|will|what|how|why|when|where|who|which|do|does|did|is|are|tell|show|help|let's)\\b"
        + "|\\b(today|tonight|right now|at the moment)\\b");
    private static final Pattern LEAD =
        Pattern.compile("(?i)^((hi|hello|hey|well|so|oh|also|and|but|actually|btw)\\b[,!]?\\s*)+");
    private static final Pattern FIRST_PERSON = Pattern.compile("\\b(I|I'm|I've|I'd|I'll|[Mm]y|me|[Ww]e|[Oo]ur)\\b");
    private static final Pattern RETRACT =
        Pattern.compile("(?i)\\b(forget|delete|remove|erase|no longer|anymore|stopped|quit)\\b");
    private static final Pattern CHANGE = Pattern.compile("(?i)\\b(actually|moved|changed|switched|now|instead|new|wrong)\\b");
    private static final Pattern SUBJECT = Pattern.compile("^(I'm|I am|I've|I'd|I'll|I|My)\\s+((?:(?:no longer|never|always|"
        + "still|also|really|now|just|usually|often|recently|only)\\s+)*)(\\S+)(.*)$");

    private PromptRules() {}

    /** The reply to a system + user prompt; IllegalArgumentException for a prompt that is not the module's. */
    static String answer(String system, String user) throws IOException {
        // Prompts are told apart only by how the system text starts. The rollup prompt gets a
        // plain string, and the others get a JSON list or object. Any other prompt throws, where a
        // chat model would answer it.
        if (system.startsWith("You are a memory-consolidation agent.")) {
            return summary(user);
        }
        Object reply = system.startsWith("You are a memory-extraction agent.") ? distil(system, user)
            : system.startsWith("You are the memory curator.") ? curate(system, user)
            : system.startsWith("You are the memory consolidator.") ? consolidate(user)
            : system.startsWith("MEMORY LEARN.") ? learn(system, user) : null;
        if (reply == null) {
            throw new IllegalArgumentException("unrecognised prompt; this stand-in answers only the memory module's distil, "
                + "curate, learn and rollup prompts, got [" + system.substring(0, Math.min(80, system.length())) + "]");
        }
        return JSON.writeValueAsString(reply);
    }

    /** Distil: the transcript's statements of the strategy's sort, in the third person. */
    private static List<String> distil(String system, String transcript) {
        boolean pref = system.contains("extract the user's preferences");
        boolean entity = system.contains("extract the named entities");
        if (!pref && !entity && !system.contains("extract the durable facts")) {
            throw new IllegalArgumentException("unrecognised extraction strategy in the distil prompt");
        }
        Set<String> out = new LinkedHashSet<>();
        for (String s : sentences(transcript)) {
            String t = LEAD.matcher(s).replaceFirst("");
            // For the entity strategy, a sentence counts when a word after its first starts with a
            // capital letter other than I. Otherwise the preference strategy keeps the sentences
            // with a preference word and the facts strategy keeps those without one, so a sentence
            // goes to one of these two lists, never to both.
            if (statement(s) && (entity ? t.matches(".*\\s(?!I\\b|I')\\p{Lu}.*") : pref == PREFERENCE.matcher(t).find())) {
                out.add(thirdPerson(s, "The user"));
            }
        }
        return List.copyOf(out);
    }

    /** Rollup: the memories' sentences joined; questions, greetings, repeats and sentences another one covers left out. */
    private static String summary(String input) {
        List<String> items = sentences(input).stream().filter(s -> !s.endsWith("?") && !NOT_A_STATEMENT.matcher(s).find())
            .map(s -> s.replaceAll("[.!]+$", "")).toList();
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Set<String> w = tokens(items.get(i));
            int at = i;
            // An item is dropped when another item's words include all of its own and either have
            // more words or are the same words coming earlier. For example, of "User likes tea"
            // and "User likes green tea", only the second is kept, since {like, tea} is within
            // {like, green, tea}.
            if (IntStream.range(0, items.size()).noneMatch(j -> j != at && tokens(items.get(j)).containsAll(w)
                && (tokens(items.get(j)).size() > w.size() || j < at))) {
                kept.add(items.get(i));
            }
        }
        return String.join("; ", kept) + (kept.isEmpty() ? "" : ".");
    }

    /** Curator: ops from the user's side of the exchange against the held memories. */
    private static List<Map<String, Object>> curate(String system, String input) {
        List<String> kinds = kinds(system, "- Use only these kinds:", "  - ");
        List<Map<String, Object>> held = section(input, "## HELD MEMORIES");
        List<Map<String, Object>> exchange = section(input, "## EXCHANGE");
        List<Map<String, Object>> ops = new ArrayList<>();
        List<Map<String, Object>> free = new ArrayList<>(held);
        for (String s : sentences(exchange.isEmpty() ? "" : String.valueOf(exchange.get(0).getOrDefault("user", "")))) {
            String fact = thirdPerson(s, "User");
            Set<String> w = tokens(fact);
            if (RETRACT.matcher(s).find()) {
                // A retracting sentence deletes the free held memory that shares the most cued
                // words with it. Each memory is deleted at most once, and when no memory shares a
                // word, nothing is deleted.
                Map<String, Object> h = most(free, m -> cued(text(m)), cued(s));
                if (free.remove(h)) {
                    ops.add(item("op", "delete", "id", h.get("id"), "why", "the user said: " + s));
                }
            } else if (statement(s) && FIRST_PERSON.matcher(s).find()
                && held.stream().noneMatch(h -> tokens(text(h)).containsAll(w))) {
                // When a change word appears, the memory is picked by cued-word overlap. Otherwise
                // only a memory whose words the fact strictly extends is updated. When neither
                // applies, the fact is added.
                Map<String, Object> h = CHANGE.matcher(s).find() ? most(free, m -> cued(text(m)), cued(fact)) : refined(free, w);
                free.remove(h);
                ops.add(h == null ? item("op", "add", "text", fact, "kind", kindFor(fact, kinds), "why", "the user said: " + s)
                    : item("op", "update", "id", h.get("id"), "text", fact,
                        "kind", h.get("kind") != null ? h.get("kind") : kindFor(fact, kinds), "why", "the user said: " + s));
            }
        }
        return ops;
    }

    /** Consolidator: each fact added, or merged into a memory it refines, changes or retracts; held or covered facts left out. */
    private static List<Map<String, Object>> consolidate(String input) {
        List<Map<String, Object>> held = section(input, "## HELD MEMORIES");
        List<Map<String, Object>> facts = section(input, "## FACTS");
        List<Map<String, Object>> ops = new ArrayList<>();
        List<Map<String, Object>> free = new ArrayList<>(held);
        for (Map<String, Object> f : facts) {
            Set<String> w = tokens(text(f));
            boolean wider = facts.stream().anyMatch(g -> tokens(text(g)).containsAll(w) && tokens(text(g)).size() > w.size()
                && String.valueOf(g.get("kind")).equals(String.valueOf(f.get("kind"))));
            if (wider || held.stream().anyMatch(h -> tokens(text(h)).containsAll(w))) {
                continue;
            }
            boolean retracts = RETRACT.matcher(text(f)).find();
            Map<String, Object> h = refined(free, w);
            h = h == null && (retracts || CHANGE.matcher(text(f)).find()) ? most(held, m -> cued(text(m)), cued(text(f))) : h;
            if (h != null && !free.remove(h)) {
                continue;
            }
            List<Object> n = List.of(f.get("n"));
            if (h == null) {
                ops.add(item("op", "add", "text", text(f), "kind", f.get("kind"), "facts", n));
            } else if (!input.contains("## OLDER\ntrue\n")) {
                ops.add(retracts ? item("op", "delete", "id", h.get("id"), "facts", n, "why", "no longer true")
                    : item("op", "update", "id", h.get("id"), "text", text(f), "kind", f.get("kind"), "facts", n));
            }
        }
        return ops;
    }

    /** Learn: per document, first-person statements as facts and one observation per event type it names. */
    private static Map<String, Object> learn(String system, String input) {
        List<String> kinds = kinds(system, "of one of these kinds:", "- ");
        Matcher typeLine = Pattern.compile("(?m)^Observation types \\(use only these\\): (.*)$").matcher(system);
        List<String> types = List.of((typeLine.find() ? typeLine.group(1).trim() : "order, booking, payment, trip, meeting")
            .split("\\s*,\\s*"));
        List<Map<String, Object>> facts = new ArrayList<>();
        List<Map<String, Object>> observations = new ArrayList<>();
        Matcher doc = Pattern.compile("(?s)--- document (\\d+) ---\\n(.*?)\\ntext:\\n(.*?)\\n--- end of document \\1 ---")
            .matcher(input);
        while (doc.find()) {
            Map<String, String> head = new HashMap<>();
            for (String line : doc.group(2).split("\\n")) {
                head.put(line.replaceFirst(":.*", ""), line.replaceFirst("^[^:]*: ?", "").trim());
            }
            List<String> sentences = new ArrayList<>(sentences(doc.group(3).replace("[... truncated]", "")));
            for (String s : sentences) {
                // A sentence with an @, or with a digit, five or more digits, spaces or hyphens,
                // and a closing digit, is never turned into a fact.
                if (statement(s) && FIRST_PERSON.matcher(s).find() && !s.matches(".*(@|\\d[\\d -]{5,}\\d).*")) {
                    String text = thirdPerson(s, "The user");
                    facts.add(item("doc", head.get("id"), "text", text, "kind", kindFor(text, kinds)));
                }
            }
            sentences.add(0, head.getOrDefault("title", ""));
            String from = head.getOrDefault("from", "").replaceAll("<[^>]*>|\\S+@\\S+", "").trim();
            for (String type : types) {
                // An event type matches any word starting with its first four letters; for
                // example, "booking" matches "booked" through "book". Each type gives at most one
                // observation per document, taken from the first match with the title checked
                // before the text.
                String stem = Pattern.quote(type.substring(0, Math.min(4, type.length())));
                for (String s : sentences) {
                    Matcher m = Pattern.compile("(?i)\\b" + stem + "\\w*(.*)").matcher(s);
                    if (m.find()) {
                        Matcher named = Pattern.compile("\\p{Lu}[\\p{L}&'-]*(\\s+\\p{Lu}[\\p{L}&'-]*)*").matcher(m.group(1));
                        Matcher date = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(s);
                        observations.add(item("doc", head.get("id"), "type", type,
                            "subject", !from.isEmpty() ? from : named.find() ? named.group() : null,
                            "date", date.find() ? date.group() : "undated".equals(head.get("date")) ? null : head.get("date")));
                        break;
                    }
                }
            }
        }
        return item("facts", facts, "observations", observations);
    }

    /** Not a question, greeting, request or passing remark, and of three words or more. */
    private static boolean statement(String s) {
        String t = LEAD.matcher(s).replaceFirst("");
        return !t.endsWith("?") && t.split("\\s+").length >= 3 && !NOT_A_STATEMENT.matcher(t).find();
    }

    /** The sentences of a text (also split at line ends). */
    private static List<String> sentences(String text) {
        return Arrays.stream(text.replace('\u2019', '\'').split("(?<=[.!?])\\s+|\\R")).map(String::trim)
            .filter(s -> !s.isEmpty()).toList();
    }

    /** The sentence with {@code subject} for its leading first person (verb made third person); my/me/I inside too. */
    private static String thirdPerson(String s, String subject) {
        String t = LEAD.matcher(s).replaceFirst("").replaceAll("[.!\\s]+$", "");
        Matcher m = SUBJECT.matcher(t);
        if (m.matches()) {
            String v = m.group(3);
            String lv = v.toLowerCase(Locale.ROOT);
            if (m.group(1).equals("I")) {
                v = lv.equals("have") ? "has" : lv.equals("do") ? "does" : lv.equals("don't") ? "doesn't"
                    : KEEP.contains(lv) || lv.endsWith("ed") || !lv.matches("[a-z]+") ? v
                    : lv.matches(".*(s|sh|ch|x|z|o)") ? v + "es"
                    : lv.matches(".*[^aeiou]y") ? v.replaceAll("y$", "ies") : v + "s";
            }
            String be = Map.of("I'm", " is ", "I am", " is ", "I've", " has ", "I'd", " would ", "I'll", " will ", "My", "'s ")
                .getOrDefault(m.group(1), " ");
            t = subject + be + m.group(2) + v + m.group(4);
        }
        t = t.replaceAll("\\bI'm\\b", "they are").replaceAll("\\bI\\b", "they").replaceAll("\\b[Mm]y\\b", "their")
            .replaceAll("\\bme\\b", "them");
        return t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1) + ".";
    }

    /** Content words: lower case, stop words dropped, a plural "s" cut. */
    private static Set<String> tokens(String text) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).replace("'s ", " ").split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty() && !STOP.contains(w)) {
                out.add(w.length() > 3 && w.endsWith("s") && !w.endsWith("ss") ? w.substring(0, w.length() - 1) : w);
            }
        }
        return out;
    }

    /** Content words plus their cue words, change markers dropped. */
    private static Set<String> cued(String text) {
        Set<String> out = new LinkedHashSet<>(tokens(text));
        out.addAll(out.stream().filter(CUES::containsKey).map(CUES::get).toList());
        out.removeAll(MARKERS);
        return out;
    }

    /** The item whose words share the most with {@code words}; null when none shares one. */
    private static <T> T most(List<T> items, Function<T, Set<String>> wordsOf, Set<String> words) {
        T best = null;
        long most = 0;
        for (T item : items) {
            long n = wordsOf.apply(item).stream().filter(words::contains).count();
            if (n > most) {
                best = item;
                most = n;
            }
        }
        return best;
    }

    /** The first memory whose words {@code words} includes with more; null when none. */
    private static Map<String, Object> refined(List<Map<String, Object>> held, Set<String> words) {
        return held.stream().filter(h -> words.containsAll(tokens(text(h))) && words.size() > tokens(text(h)).size())
            .findFirst().orElse(null);
    }

    /** The kind (line "name: description") sharing the most cued words with the fact; else "fact" or the last one. */
    private static String kindFor(String fact, List<String> kinds) {
        List<String> names = kinds.stream().map(k -> k.split(": | \\(pinned\\)")[0].trim()).toList();
        String best = most(kinds, PromptRules::tokens, cued(fact));
        // When no kind shares a word with the fact, the fact gets "fact" if that kind is listed or
        // no kinds are listed, and otherwise the last kind listed.
        return best != null ? names.get(kinds.indexOf(best))
            : names.isEmpty() || names.contains("fact") ? "fact" : names.get(names.size() - 1);
    }

    /** The lines right after the line {@code marker} that start with {@code prefix}, prefix cut. */
    private static List<String> kinds(String system, String marker, String prefix) {
        List<String> out = new ArrayList<>();
        int at = system.indexOf(marker + "\n");
        for (String line : at < 0 ? new String[0] : system.substring(at + marker.length() + 1).split("\\n")) {
            if (!line.startsWith(prefix)) {
                break;
            }
            out.add(line.substring(prefix.length()));
        }
        return out;
    }

    /** The JSON-object lines under a "## " header of the input, up to the next header. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> section(String input, String header) {
        List<Map<String, Object>> out = new ArrayList<>();
        int at = input.indexOf(header + "\n");
        for (String line : at < 0 ? new String[0] : input.substring(at + header.length() + 1).split("\\n")) {
            if (line.startsWith("## ")) {
                break;
            }
            try {
                // Blank lines are skipped. Any other line under the header that is not JSON
                // throws, which the server returns as a 400.
                out.add(line.isBlank() ? Map.of() : JSON.readValue(line, Map.class));
            } catch (IOException e) {
                throw new IllegalArgumentException("not a JSON object under " + header + ": " + line);
            }
        }
        out.removeIf(Map::isEmpty);
        return out;
    }

    private static String text(Map<String, Object> m) {
        return String.valueOf(m.get("text"));
    }

    /** An ordered map of key/value pairs, null values left out. */
    private static Map<String, Object> item(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }
}
