/*
 * An org's curation profile: its memory kinds (and which are pinned), provenance source, read
 * limits, hidden tags, owned topic prefixes, change markers and guidance, plus the learn settings;
 * parsed from the stored JSON body.
 */
package io.skylite.memory.curate;

import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.learn.LearnProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The rules a curation pass runs under. Body format (every key optional; unknown keys are refused):
 * <pre>
 * {"kinds": ["preference", {"name": "identity", "description": "who the user is", "pinned": true}],
 *  "pinned_kinds": ["identity"], "source": "curate", "max_held": 50, "hidden_tags": ["private"],
 *  "owned_topic_prefixes": ["crm/"], "change_markers": ["no longer", "moved"], "guidance": "...", "learn": {...}}
 * </pre>
 * Missing keys take the neutral profile's values.
 */
public final class CurateProfile implements ToXContentObject {

    /** Which input a pass curates: one exchange, or a batch of facts. */
    public enum Mode { EXCHANGE, FACTS }

    /** A memory kind; pinned kinds change only on the user's explicit word. */
    public record Kind(String name, String description, boolean pinned) {}

    private static final Pattern NAME = Pattern.compile("^[a-z][a-z0-9_-]{0,31}$");
    private static final Set<String> KEYS = Set.of("name", "kinds", "pinned_kinds", "source", "max_held", "hidden_tags",
        "owned_topic_prefixes", "change_markers", "guidance", "learn");
    private static final int MAX_HELD = 50;
    private static final int MAX_HELD_LIMIT = 1000;

    private static final List<Kind> NEUTRAL_KINDS = List.of(
        new Kind("identity", "who the user is: name, birthday, home, nationality, family", true),
        new Kind("preference", "likes, dislikes and how the user wants things done", false),
        new Kind("relationship", "people, pets and organisations in the user's life and how they relate", false),
        new Kind("work", "job, employer, role, projects and skills", false),
        new Kind("plan", "intentions, goals and upcoming events with their dates", false),
        new Kind("fact", "any other durable fact about the user", false));

    private final String name;
    private final List<Kind> kinds;
    private final String source;
    private final int maxHeld;
    private final List<String> hiddenTags;
    private final List<String> ownedTopicPrefixes;
    private final Set<String> changeMarkers;
    private final String guidance;
    private final LearnProfile learn;

    private CurateProfile(String name, List<Kind> kinds, String source, int maxHeld, List<String> hiddenTags,
                          List<String> ownedTopicPrefixes, Set<String> changeMarkers, String guidance, LearnProfile learn) {
        List<Kind> all = new ArrayList<>(kinds);
        // The kind learn writes its rollups under is always known.
        if (all.stream().noneMatch(k -> k.name().equals(learn.rollupKind()))) {
            all.add(new Kind(learn.rollupKind(), "a counted routine or repeated event", false));
        }
        Set<String> owned = new LinkedHashSet<>(ownedTopicPrefixes);
        owned.add(LearnProfile.TOPIC_PREFIX);
        this.name = name;
        this.kinds = List.copyOf(all);
        this.source = source;
        this.maxHeld = maxHeld;
        this.hiddenTags = List.copyOf(hiddenTags);
        this.ownedTopicPrefixes = List.copyOf(owned);
        this.changeMarkers = Collections.unmodifiableSet(new LinkedHashSet<>(changeMarkers));
        this.guidance = guidance;
        this.learn = learn;
    }

    /** The built-in profile used when an org has none. */
    public static CurateProfile neutral() {
        return new CurateProfile("neutral", NEUTRAL_KINDS, "curate", MAX_HELD, List.of(), List.of(),
            FactText.DEFAULT_CHANGE_MARKERS, null, LearnProfile.defaults());
    }

    /** Reads an org's profile body; IllegalArgumentException when a value is invalid. */
    public static CurateProfile parse(String org, Map<String, Object> body) {
        if (org == null || org.isBlank()) {
            throw new IllegalArgumentException("a curate profile needs an org");
        }
        if (body == null) {
            throw new IllegalArgumentException("a curate profile body must be a JSON object");
        }
        for (String k : body.keySet()) {
            if (!KEYS.contains(k)) {
                throw new IllegalArgumentException("unknown curate profile field [" + k + "]; known: " + KEYS.stream().sorted().toList());
            }
        }
        List<Kind> kinds = body.containsKey("kinds") ? kinds(body.get("kinds")) : NEUTRAL_KINDS;
        List<String> pinned = strings(body, "pinned_kinds");
        if (pinned != null) {
            List<Kind> out = new ArrayList<>();
            for (String p : pinned) {
                if (kinds.stream().noneMatch(k -> k.name().equals(p.toLowerCase(Locale.ROOT)))) {
                    throw new IllegalArgumentException("[pinned_kinds] names [" + p + "], which is not one of the kinds");
                }
            }
            for (Kind k : kinds) {
                out.add(new Kind(k.name(), k.description(), k.pinned() || pinned.stream().anyMatch(p -> p.equalsIgnoreCase(k.name()))));
            }
            kinds = out;
        }
        String source = "curate";
        if (body.get("source") != null) {
            source = string(body.get("source"), "source").toLowerCase(Locale.ROOT);
            if (!NAME.matcher(source).matches()) {
                throw new IllegalArgumentException("[source] must match " + NAME.pattern());
            }
        }
        int maxHeld = MAX_HELD;
        Object mh = body.get("max_held");
        if (mh != null) {
            if (!(mh instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())
                || n.intValue() < 1 || n.intValue() > MAX_HELD_LIMIT) {
                throw new IllegalArgumentException("[max_held] must be an integer from 1 to " + MAX_HELD_LIMIT);
            }
            maxHeld = n.intValue();
        }
        List<String> hidden = strings(body, "hidden_tags");
        List<String> owned = strings(body, "owned_topic_prefixes");
        List<String> markers = strings(body, "change_markers");
        String guidance = body.get("guidance") == null ? null : string(body.get("guidance"), "guidance");
        return new CurateProfile(org, kinds, source, maxHeld, hidden == null ? List.of() : hidden,
            owned == null ? List.of() : owned,
            markers == null ? FactText.DEFAULT_CHANGE_MARKERS : new LinkedHashSet<>(markers.stream().map(m -> m.toLowerCase(Locale.ROOT)).toList()),
            guidance, LearnProfile.parse(body.get("learn")));
    }

    private static List<Kind> kinds(Object v) {
        if (!(v instanceof List<?> list) || list.isEmpty()) {
            throw new IllegalArgumentException("[kinds] must be a non-empty list of names or {name, description, pinned} objects");
        }
        List<Kind> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Object o : list) {
            Kind k;
            if (o instanceof String s) {
                k = new Kind(s.trim().toLowerCase(Locale.ROOT), null, false);
            } else if (o instanceof Map<?, ?> m) {
                for (Object key : m.keySet()) {
                    if (!Set.of("name", "description", "pinned").contains(String.valueOf(key))) {
                        throw new IllegalArgumentException("unknown field [" + key + "] in [kinds]");
                    }
                }
                Object pinned = m.get("pinned");
                if (pinned != null && !(pinned instanceof Boolean)) {
                    throw new IllegalArgumentException("[kinds].pinned must be true or false");
                }
                k = new Kind(string(m.get("name"), "kinds.name").trim().toLowerCase(Locale.ROOT),
                    m.get("description") == null ? null : string(m.get("description"), "kinds.description"),
                    Boolean.TRUE.equals(pinned));
            } else {
                throw new IllegalArgumentException("[kinds] entries must be names or objects");
            }
            if (!NAME.matcher(k.name()).matches()) {
                throw new IllegalArgumentException("kind [" + k.name() + "] must match " + NAME.pattern());
            }
            if (!seen.add(k.name())) {
                throw new IllegalArgumentException("kind [" + k.name() + "] is listed twice");
            }
            out.add(k);
        }
        return out;
    }

    private static List<String> strings(Map<String, Object> body, String key) {
        Object v = body.get(key);
        if (v == null) {
            return null;
        }
        if (!(v instanceof List<?> list)) {
            throw new IllegalArgumentException("[" + key + "] must be a list of strings");
        }
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof String s) || s.isBlank()) {
                throw new IllegalArgumentException("[" + key + "] must be a list of non-blank strings");
            }
            out.add(s.trim());
        }
        return out;
    }

    private static String string(Object v, String key) {
        if (!(v instanceof String s) || s.isBlank()) {
            throw new IllegalArgumentException("[" + key + "] must be a non-blank string");
        }
        return s;
    }

    /** "neutral", or the org the profile belongs to. */
    public String name() {
        return name;
    }

    /** The kinds a curated memory may have, in the profile's order. */
    public List<Kind> kinds() {
        return kinds;
    }

    /** The names of the pinned kinds. */
    public Set<String> pinnedKinds() {
        Set<String> out = new LinkedHashSet<>();
        for (Kind k : kinds) {
            if (k.pinned()) {
                out.add(k.name());
            }
        }
        return out;
    }

    /** The profile's spelling of a kind (matched ignoring case and surrounding blanks), or null when it has none. */
    public String kindOf(String kind) {
        if (kind == null) {
            return null;
        }
        String k = kind.trim().toLowerCase(Locale.ROOT);
        for (Kind known : kinds) {
            if (known.name().equals(k)) {
                return known.name();
            }
        }
        return null;
    }

    /** The provenance tag curated memories are written with. */
    public String source() {
        return source;
    }

    /** How many memories each curate read takes. */
    public int maxHeld() {
        return maxHeld;
    }

    /** Tag keys whose presence takes a memory out of curation's sight. */
    public List<String> hiddenTags() {
        return hiddenTags;
    }

    /** tags.topic prefixes owned by automated writers (learn rollups); read in their own batch. */
    public List<String> ownedTopicPrefixes() {
        return ownedTopicPrefixes;
    }

    /** Phrases by which a fact states a change. */
    public Set<String> changeMarkers() {
        return changeMarkers;
    }

    /** Free-text guidance for the model prompts, or null. */
    public String guidance() {
        return guidance;
    }

    /** The learn settings. */
    public LearnProfile learn() {
        return learn;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("name", name);
        builder.startArray("kinds");
        for (Kind k : kinds) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", k.name());
            if (k.description() != null) {
                m.put("description", k.description());
            }
            m.put("pinned", k.pinned());
            builder.value(m);
        }
        builder.endArray();
        builder.field("source", source);
        builder.field("max_held", maxHeld);
        builder.field("hidden_tags", hiddenTags);
        builder.field("owned_topic_prefixes", ownedTopicPrefixes);
        builder.field("change_markers", List.copyOf(changeMarkers));
        if (guidance != null) {
            builder.field("guidance", guidance);
        }
        builder.field("learn", learn.toMap());
        return builder.endObject();
    }
}
