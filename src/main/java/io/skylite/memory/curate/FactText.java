/*
 * Text rules for curated facts: cleaning, comparison keys, duplicates and coverage, advice, and
 * stated changes.
 */
package io.skylite.memory.curate;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * How curation reads a fact's text. Two facts are the same when their normalised keys or their content-word
 * sets are equal; one covers another when its content words include all of the other's.
 */
public final class FactText {

    private FactText() {}

    /** Words that carry no content of their own; "user" is the subject every fact shares. */
    private static final Set<String> STOP = Set.of(
        "a", "an", "the", "is", "are", "was", "were", "be", "been", "am", "to", "of", "in", "on", "at", "for",
        "and", "or", "with", "that", "this", "it", "its", "as", "by", "from", "has", "have", "had", "do", "does",
        "user", "i", "me", "my", "mine", "we", "us", "our", "you", "your", "he", "she", "him", "his", "her",
        "they", "them", "their", "s");

    /** Advice or instructions rather than a fact about someone. */
    private static final Pattern ADVICE = Pattern.compile(
        "^(please|always|never|consider|try|remember to|make sure|be sure|don't|do not|avoid|ensure|let's|let us"
            + "|you should|you must|you need|you could|you might|you may want)\\b"
            + "|\\b(should|ought to|had better|(it is|it's) (recommended|advisable|best|wise|a good idea)"
            + "|(i|we) (recommend|suggest|advise)|is advised to|the assistant (will|must|can))\\b");

    /** What the user says when correcting or retracting what is held. */
    private static final Set<String> CORRECTIONS = Set.of(
        "actually", "correction", "correct", "wrong", "incorrect", "not true", "mistake", "update", "fix",
        "forget", "delete", "remove", "erase", "instead", "never mind");

    /** Phrases by which a fact says something is over. */
    private static final Set<String> NEGATIONS = Set.of(
        "no longer", "not anymore", "anymore", "any more", "stopped", "quit", "used to", "formerly", "previously");

    /** Phrases that state a change when the profile names none. */
    public static final Set<String> DEFAULT_CHANGE_MARKERS = new LinkedHashSet<>(List.of(
        "no longer", "not anymore", "anymore", "any more", "moved", "switched", "changed", "now", "instead of",
        "used to", "stopped", "quit", "replaced", "formerly", "previously", "became", "new"));

    /** Trimmed, whitespace collapsed, leading bullets and surrounding quotes removed; "" for null. */
    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        String t = text.replaceAll("\\s+", " ").trim();
        t = t.replaceFirst("^([-*\u2022]|\\d+[.)])\\s+", "");
        if (t.length() >= 2 && (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("'") && t.endsWith("'"))) {
            t = t.substring(1, t.length() - 1).trim();
        }
        return t;
    }

    /** Lower case, punctuation to spaces, whitespace collapsed: the comparison form of a text. */
    public static String key(String text) {
        return clean(text).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** The content words of a text (stop words dropped, a plural or possessive "s" cut). */
    public static Set<String> tokens(String text) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : key(text.replace("'s ", " ").replace("\u2019s ", " ")).split(" ")) {
            if (w.isEmpty() || STOP.contains(w)) {
                continue;
            }
            if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) {
                w = w.substring(0, w.length() - 1);
            }
            out.add(w);
        }
        return out;
    }

    /** True when the two texts state the same fact (same key, or the same content words). */
    public static boolean same(String a, String b) {
        if (key(a).equals(key(b))) {
            return true;
        }
        Set<String> ta = tokens(a);
        return !ta.isEmpty() && ta.equals(tokens(b));
    }

    /** True when {@code wider}'s content words include all of {@code narrower}'s. */
    public static boolean covers(String wider, String narrower) {
        Set<String> n = tokens(narrower);
        return !n.isEmpty() && tokens(wider).containsAll(n);
    }

    /** True when the text gives advice or an instruction instead of stating a fact. */
    public static boolean isAdvice(String text) {
        return ADVICE.matcher(clean(text).toLowerCase(Locale.ROOT).replace('\u2019', '\'')).find();
    }

    /** True when the fact states a change ("no longer", "moved to", ...), by the profile's change markers. */
    public static boolean hasChange(CurateProfile profile, String text) {
        return containsAny(text, profile.changeMarkers());
    }

    /** True when the fact says something stopped being true ("no longer", "stopped", "used to", ...). */
    public static boolean negates(String text) {
        return containsAny(text, NEGATIONS);
    }

    /** True when the user's words correct, retract or change something (correction or change markers). */
    public static boolean correcting(CurateProfile profile, String userText) {
        return containsAny(userText, CORRECTIONS) || containsAny(userText, profile.changeMarkers());
    }

    /** The content words of the profile's change markers. */
    public static Set<String> markerTokens(CurateProfile profile) {
        Set<String> out = new LinkedHashSet<>();
        for (String m : profile.changeMarkers()) {
            out.addAll(tokens(m));
        }
        return out;
    }

    /** Whole-word (or whole-phrase) match of any of the phrases in the text, ignoring case. */
    static boolean containsAny(String text, Collection<String> phrases) {
        if (text == null) {
            return false;
        }
        String k = " " + key(text) + " ";
        for (String p : phrases) {
            String pk = key(p);
            if (!pk.isEmpty() && k.contains(" " + pk + " ")) {
                return true;
            }
        }
        return false;
    }
}
