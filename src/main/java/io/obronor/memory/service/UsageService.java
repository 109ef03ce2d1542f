/*
 * What the usage actions report: the embedding usage counter rows (summed across nodes) and the index
 * footprint (docs and bytes per memory index) of one org or of every org. This node's pending counters
 * are flushed first, so a report includes the calls made up to the request.
 */
package io.obronor.memory.service;

import io.obronor.memory.security.MemoryTenancy;
import io.skylite.common.action.ActionListener;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.transport.IndexUsage;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Usage reports per org or for the whole instance. */
public final class UsageService {

    private static final Logger logger = LogManager.getLogger(UsageService.class);

    private final MemoryStore store;
    private final UsageStore usageStore;
    private final UsageMetrics usageMetrics;
    private final OrgStore orgStore;

    public UsageService(MemoryStore store, UsageStore usageStore, UsageMetrics usageMetrics, OrgStore orgStore) {
        this.store = store;
        this.usageStore = usageStore;
        this.usageMetrics = usageMetrics;
        this.orgStore = orgStore;
    }

    /**
     * The usage of {@code org}, or of every org when it is null or blank (orgs with a policy, orgs with
     * counter rows, and {@code default}).
     */
    public void usage(String org, ActionListener<Report> listener) {
        String target = org == null || org.isBlank() ? null : org;
        usageStore.accumulate(usageMetrics.drain(), System.currentTimeMillis(), ActionListener.wrap(
            flushed -> read(target, listener),
            e -> {
                // The periodic flush has the same loss on failure; the report still shows what is stored.
                logger.warn("memory: usage-counter flush before a usage read failed: {}", e.toString());
                read(target, listener);
            }));
    }

    private void read(String org, ActionListener<Report> listener) {
        usageStore.read(org, ActionListener.wrap(rows -> {
            if (org != null) {
                footprints(new TreeSet<>(List.of(org)).iterator(), new TreeMap<>(), ActionListener.wrap(
                    footprint -> listener.onResponse(new Report(org, rows, footprint)), listener::onFailure));
                return;
            }
            orgStore.list(ActionListener.wrap(policies -> {
                TreeSet<String> orgs = new TreeSet<>();
                orgs.add(MemoryTenancy.DEFAULT_ORG);
                for (OrgPolicy p : policies) {
                    if (p.org() != null && !p.org().isBlank()) {
                        orgs.add(p.org());
                    }
                }
                for (UsageStore.Row r : rows) {
                    if (r.org() != null && !r.org().isBlank()) {
                        orgs.add(r.org());
                    }
                }
                footprints(orgs.iterator(), new TreeMap<>(), ActionListener.wrap(
                    footprint -> listener.onResponse(new Report(null, rows, footprint)), listener::onFailure));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /** The footprint of each org in turn; orgs with no index are left out. */
    private void footprints(Iterator<String> orgs, Map<String, List<IndexUsage>> acc,
                            ActionListener<Map<String, List<IndexUsage>>> listener) {
        if (!orgs.hasNext()) {
            listener.onResponse(acc);
            return;
        }
        String org = orgs.next();
        store.usageFootprint(org, ActionListener.wrap(indices -> {
            if (!indices.isEmpty()) {
                acc.put(org, indices);
            }
            footprints(orgs, acc, listener);
        }, listener::onFailure));
    }

    /**
     * A usage report.
     *
     * @param org the org reported on, null for all orgs
     * @param rows counter rows, one per (org, model, provider, egress kind, destination)
     * @param footprint per org, its memory indices with docs and bytes
     */
    public record Report(String org, List<UsageStore.Row> rows, Map<String, List<IndexUsage>> footprint)
        implements ToXContentObject {

        public Report {
            rows = rows == null ? List.of() : List.copyOf(rows);
            footprint = footprint == null ? Map.of() : new LinkedHashMap<>(footprint);
        }

        /**
         * {@code {"org", "totals":{calls, items, tokens, bytes, docs, store_bytes}, "rows":[...],
         * "orgs":{"<org>":{"indices":[...]}}}}; the totals sum every row and every index.
         */
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            long calls = 0, items = 0, tokens = 0, bytes = 0, docs = 0, storeBytes = 0;
            for (UsageStore.Row r : rows) {
                calls += r.calls();
                items += r.items();
                tokens += r.tokens();
                bytes += r.bytes();
            }
            for (List<IndexUsage> indices : footprint.values()) {
                for (IndexUsage u : indices) {
                    docs += u.docs();
                    storeBytes += u.bytes();
                }
            }
            builder.startObject();
            builder.field("org", org);
            builder.startObject("totals")
                .field("calls", calls).field("items", items).field("tokens", tokens)
                .field("bytes", bytes).field("docs", docs).field("store_bytes", storeBytes)
                .endObject();
            builder.startArray("rows");
            for (UsageStore.Row r : rows) {
                builder.startObject()
                    .field("org", r.org()).field("model", r.model()).field("provider", r.provider())
                    .field("egress_kind", r.egressKind()).field("destination", r.destination())
                    .field("egress_left_boundary", r.leftBoundary())
                    .field("calls", r.calls()).field("items", r.items()).field("tokens", r.tokens())
                    .field("bytes", r.bytes())
                    .endObject();
            }
            builder.endArray();
            builder.startObject("orgs");
            for (Map.Entry<String, List<IndexUsage>> e : footprint.entrySet()) {
                builder.startObject(e.getKey()).startArray("indices");
                for (IndexUsage u : e.getValue()) {
                    u.toXContent(builder, params);
                }
                builder.endArray().endObject();
            }
            builder.endObject();
            return builder.endObject();
        }
    }
}
