/* Stand-in for the host engine's SearchSourceBuilder: query, paging, sort and source filtering of a search. */
package io.skylite.core.search.builder;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.search.sort.SortOrder;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.index.query.WrapperQueryBuilder;

/**
 * The body of a search. Unset {@link #from()} and {@link #size()} read as -1 (the engine then uses 0 and 10).
 * The wire form carries the query (as JSON), from and size.
 */
public class SearchSourceBuilder implements Writeable {

    /** One sort key; {@code _score} and {@code _doc} are special fields. */
    public record Sort(String field, SortOrder order) {}

    private QueryBuilder query;
    private int from = -1;
    private int size = -1;
    private final List<Sort> sorts = new ArrayList<>();
    private boolean fetchSource = true;
    private String[] includes = new String[0];
    private String[] excludes = new String[0];

    public SearchSourceBuilder() {}

    public SearchSourceBuilder(StreamInput in) throws IOException {
        String json = in.readOptionalString();
        query = json == null ? null : new WrapperQueryBuilder(json);
        from = in.readInt();
        size = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        String json = null;
        if (query != null) {
            try (XContentBuilder b = new XContentBuilder()) {
                json = query.toXContent(b, ToXContent.EMPTY_PARAMS).toString();
            }
        }
        out.writeOptionalString(json);
        out.writeInt(from);
        out.writeInt(size);
    }

    public QueryBuilder query() {
        return query;
    }

    public SearchSourceBuilder query(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public int from() {
        return from;
    }

    public SearchSourceBuilder from(int from) {
        this.from = from;
        return this;
    }

    public int size() {
        return size;
    }

    public SearchSourceBuilder size(int size) {
        this.size = size;
        return this;
    }

    /** Sort by {@code field}: descending for {@code _score}, ascending otherwise. */
    public SearchSourceBuilder sort(String field) {
        return sort(field, "_score".equals(field) ? SortOrder.DESC : SortOrder.ASC);
    }

    public SearchSourceBuilder sort(String field, SortOrder order) {
        sorts.add(new Sort(field, order));
        return this;
    }

    public List<Sort> sorts() {
        return sorts;
    }

    public SearchSourceBuilder fetchSource(boolean fetch) {
        this.fetchSource = fetch;
        return this;
    }

    /** Source filtering by (dotted, {@code *}-glob) paths; null means none. */
    public SearchSourceBuilder fetchSource(String[] includes, String[] excludes) {
        this.fetchSource = true;
        this.includes = includes == null ? new String[0] : includes;
        this.excludes = excludes == null ? new String[0] : excludes;
        return this;
    }

    public boolean fetchSource() {
        return fetchSource;
    }

    public String[] includes() {
        return includes;
    }

    public String[] excludes() {
        return excludes;
    }

    /** Totals are always exact in the stand-in. */
    public SearchSourceBuilder trackTotalHits(boolean track) {
        return this;
    }

    /** Hits always carry their sequence number and primary term in the stand-in. */
    public SearchSourceBuilder seqNoAndPrimaryTerm(Boolean seqNoAndPrimaryTerm) {
        return this;
    }

    /** Reads {@code query}, {@code from} and {@code size} from a JSON body; other keys are ignored. */
    public SearchSourceBuilder parseXContent(XContentParser parser) throws IOException {
        Map<String, Object> body = parser.map();
        Object q = body.get("query");
        if (q != null) {
            if (!(q instanceof Map<?, ?> m) || m.size() != 1) {
                throw new IllegalArgumentException("[query] must be an object with one query type, got [" + q + "]");
            }
            try (XContentBuilder b = new XContentBuilder()) {
                query = new WrapperQueryBuilder(b.map(m).toString());
            }
        }
        from = intOf(body, "from", from);
        size = intOf(body, "size", size);
        return this;
    }

    private static int intOf(Map<String, Object> body, String key, int absent) {
        Object v = body.get(key);
        if (v == null) {
            return absent;
        }
        if (!(v instanceof Number n)) {
            throw new IllegalArgumentException("[" + key + "] must be a number, got [" + v + "]");
        }
        return n.intValue();
    }
}
