/*
 * Counted repetition: observations of one type about one subject, seen at least the profile's
 * rollup_min times, become one pattern with its count, its first and last day, and the upcoming
 * occurrences after the reference date. Each pattern has a stable topic and the text of the rollup
 * memory that states it.
 */
package io.skylite.memory.learn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Turns the observation ledger into rollup patterns. */
public final class Rollups {

    /** One repeated event: its topic, counts relative to the reference date, its days and rollup text. */
    public record Pattern(String topic, String type, String subject, int past, int upcoming, Set<String> dates,
                          String text) {}

    /** The patterns of a ledger. */
    public record Result(List<Pattern> patterns) {}

    private Rollups() {}

    /** Patterns for every group of observations that repeats at least {@code rollupMin} times. */
    public static Result compute(LearnProfile profile, List<Observation> ledger, String referenceDate) {
        final Map<String, List<Observation>> groups = new LinkedHashMap<>();
        for (Observation o : ledger) {
            groups.computeIfAbsent(groupKey(o), k -> new ArrayList<>()).add(o);
        }
        final List<Pattern> patterns = new ArrayList<>();
        for (List<Observation> g : groups.values()) {
            if (g.size() < profile.rollupMin()) {
                continue;
            }
            final Observation head = g.get(0);
            final TreeSet<String> pastDays = new TreeSet<>();
            final TreeSet<String> upcomingDays = new TreeSet<>();
            int past = 0;
            int upcoming = 0;
            for (Observation o : g) {
                if (o.date() != null && referenceDate != null && o.date().compareTo(referenceDate) > 0) {
                    upcoming++;
                    upcomingDays.add(o.date());
                } else {
                    past++;
                    if (o.date() != null) {
                        pastDays.add(o.date());
                    }
                }
            }
            final Set<String> dates = new TreeSet<>(pastDays);
            dates.addAll(upcomingDays);
            final String first = pastDays.isEmpty() ? null : pastDays.first();
            final String last = pastDays.isEmpty() ? null : pastDays.last();
            final String next = upcomingDays.isEmpty() ? null : upcomingDays.first();
            patterns.add(new Pattern(topic(head), head.type(), head.subject(), past, upcoming, dates,
                text(head, past, upcoming, first, last, next)));
        }
        return new Result(patterns);
    }

    /** Groups one kind of event: type plus the subject's words, case and punctuation ignored. */
    static String groupKey(Observation o) {
        return o.type() + "\u0000" + words(o.subject());
    }

    /** Lower-case words of a text, single-spaced; empty for null. */
    static String words(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static String topic(Observation o) {
        final String subject = words(o.subject()).replace(' ', '-');
        final String type = words(o.type()).replace(' ', '-');
        final String t = LearnProfile.TOPIC_PREFIX + type + (subject.isEmpty() ? "" : "/" + subject);
        return t.length() > 120 ? t.substring(0, 120) : t;
    }

    private static String text(Observation head, int past, int upcoming, String first, String last, String next) {
        final StringBuilder b = new StringBuilder();
        b.append(head.subject() != null ? head.subject() + " (" + head.type() + ")" : capital(head.type())).append(": ");
        if (past > 0) {
            b.append(past).append(past == 1 ? " time" : " times");
            if (first != null) {
                b.append(first.equals(last) ? " on " + first : " between " + first + " and " + last);
            }
        }
        if (upcoming > 0) {
            b.append(past > 0 ? "; " : "").append(upcoming).append(" upcoming, next on ").append(next);
        }
        return b.toString();
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
