/*
 * Reads what a learn job learns from. read searches a source index (its ids and query, up to size
 * hits) with the caller's own thread context, so only an index the caller may read is read, and maps
 * the named fields of each hit into a LearnDocument. text gives a document's readable text: plain
 * text as is, HTML stripped of its markup, base64 content extracted through the host's ingest
 * service; what cannot be read comes back as a refusal reason instead.
 */
package io.obronor.memory.service;

import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.PlainActionFuture;
import io.skylite.core.client.Client;
import io.skylite.core.index.query.BoolQueryBuilder;
import io.skylite.core.ingest.BaseIngestService;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.memory.learn.LearnDocument;
import io.skylite.memory.learn.LearnSource;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.WrapperQueryBuilder;

/** Documents and their text for learn jobs. */
public final class LearnExtractor {

    private static final Logger logger = LogManager.getLogger(LearnExtractor.class);
    private static final TimeValue TIMEOUT = TimeValue.timeValueSeconds(60);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);");

    /** A document's readable text, or (text null) the reason it could not be read; both null when it has none. */
    public record Text(String text, String refusal) {}

    private final Supplier<BaseIngestService> ingest;
    private final Client client;

    /** {@code ingest} yields null until the host has handed its ingest service over. */
    public LearnExtractor(Supplier<BaseIngestService> ingest, Client client) {
        this.ingest = ingest;
        this.client = client;
    }

    /** Up to {@code max} documents from the source index (fewer when its size says so); blocks. */
    public List<LearnDocument> read(LearnSource source, int max) {
        final BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (source.query() != null) {
            query.must(new WrapperQueryBuilder(LearnJobStore.json(source.query())));
        } else {
            query.must(QueryBuilders.matchAllQuery());
        }
        if (source.ids() != null) {
            query.filter(QueryBuilders.idsQuery().addIds(source.ids().toArray(new String[0])));
        }
        final int size = source.size() == null ? max : Math.min(source.size(), max);
        final SearchRequest req = new SearchRequest().indices(source.index())
            .source(new SearchSourceBuilder().query(query).size(size));
        final PlainActionFuture<SearchResponse> f = new PlainActionFuture<>();
        client.search(req, f);
        final List<LearnDocument> out = new ArrayList<>();
        for (SearchHit hit : f.actionGet(TIMEOUT).getHits().getHits()) {
            out.add(document(source, hit.getId(), hit.getSourceAsMap()));
        }
        return out;
    }

    /** The document's text: plain as is, HTML stripped, base64 content through the ingest service. */
    public Text text(LearnDocument d) {
        final String mime = d.mimeType() == null ? null : d.mimeType().split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (d.text() != null && d.text().isBlank() == false) {
            final boolean html = mime != null ? mime.contains("html")
                : d.text().stripLeading().toLowerCase(Locale.ROOT).matches("(?s)^(<!doctype html|<html).*");
            final String t = html ? stripHtml(d.text()) : d.text();
            return t.isBlank() ? new Text(null, "empty") : new Text(t, null);
        }
        if (d.contentBase64() == null || d.contentBase64().isBlank()) {
            return new Text(null, null);
        }
        final BaseIngestService service = ingest.get();
        if (service == null) {
            return new Text(null, "no_ingest_service");
        }
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(d.contentBase64().replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return new Text(null, "bad_base64");
        }
        try {
            final String t = service.extractText(bytes, d.mimeType());
            return t == null || t.isBlank() ? new Text(null, "empty") : new Text(t, null);
        } catch (UnsupportedOperationException e) {
            logger.debug("memory learn: document [{}] not readable: {}", d.effectiveId(), e.getMessage());
            return new Text(null, "unsupported_type:" + (mime == null ? "unknown" : mime));
        } catch (RuntimeException e) {
            logger.debug("memory learn: document [{}] not readable: {}", d.effectiveId(), e.getMessage());
            return new Text(null, "undecodable");
        }
    }

    private static LearnDocument document(LearnSource s, String id, Map<String, Object> src) {
        final String mime = string(field(src, s.mimeField()));
        final String text = string(field(src, s.textField()));
        // A binary type keeps its content (base64) in the text field.
        final String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        final boolean binary = mime != null && m.startsWith("text/") == false && m.contains("json") == false
            && m.contains("xml") == false && m.contains("html") == false;
        return new LearnDocument(id, string(field(src, s.titleField())), string(field(src, s.fromField())),
            LearnDocument.dateOf(field(src, s.dateField())), binary ? null : text, mime, binary ? text : null,
            items(field(src, s.factsField()), true), items(field(src, s.observationsField()), false));
    }

    // A field by name, or by a dotted path into nested objects.
    private static Object field(Map<String, Object> src, String path) {
        if (path == null || src == null) {
            return null;
        }
        if (src.containsKey(path)) {
            return src.get(path);
        }
        Object at = src;
        for (String part : path.split("\\.")) {
            at = at instanceof Map<?, ?> m ? m.get(part) : null;
        }
        return at;
    }

    private static String string(Object v) {
        if (v instanceof Map<?, ?> m) {
            return join(new ArrayList<>(m.values()), " ");
        }
        if (v instanceof List<?> l) {
            return join(l, "\n");
        }
        return v == null ? null : String.valueOf(v);
    }

    private static String join(List<?> values, String sep) {
        final List<String> parts = new ArrayList<>();
        for (Object o : values) {
            final String s = string(o);
            if (s != null && s.isBlank() == false) {
                parts.add(s);
            }
        }
        return parts.isEmpty() ? null : String.join(sep, parts);
    }

    // Facts and observations as maps; a fact given as a bare string becomes {text}.
    private static List<Map<String, Object>> items(Object v, boolean facts) {
        final List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : v instanceof List<?> l ? l : v == null ? List.of() : List.of(v)) {
            if (o instanceof Map<?, ?> m) {
                final Map<String, Object> copy = new LinkedHashMap<>();
                m.forEach((k, val) -> copy.put(String.valueOf(k), val));
                out.add(copy);
            } else if (facts && o instanceof String s && s.isBlank() == false) {
                out.add(Map.of("text", s));
            }
        }
        return out;
    }

    // Markup out, block ends as line breaks, the common entities decoded, spaces collapsed.
    static String stripHtml(String html) {
        final String s = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", " ")
            .replaceAll("(?s)<!--.*?-->", " ")
            .replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6]|table|ul|ol)\\s*>", "\n")
            .replaceAll("(?s)<[^>]*>", " ");
        final Matcher m = ENTITY.matcher(s);
        final StringBuilder b = new StringBuilder();
        while (m.find()) {
            final String entity = m.group(1);
            String r = switch (entity) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                case "nbsp" -> " ";
                default -> m.group();
            };
            if (entity.startsWith("#")) {
                try {
                    final boolean hex = entity.startsWith("#x");
                    r = new String(Character.toChars(Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException notACodePoint) {
                    r = m.group();
                }
            }
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        m.appendTail(b);
        return b.toString().replaceAll("[ \\t\\x0B\\f\\r\\u00A0]+", " ").replaceAll(" *\\n[ \\n]*", "\n").trim();
    }
}
