/*
 * Node-local embedding usage counters, keyed by org, model, provider, egress kind and destination.
 * Encoders record each call; the periodic flush drains the deltas into the usage index.
 */
package io.obronor.memory.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Thread-safe counters; {@link #drain()} takes and resets what was recorded since the last drain. */
public final class UsageMetrics {

    /** The identity a usage row is counted under. */
    public record Key(String org, String model, String provider, Egress.Kind egressKind, String destination) {}

    /** Counts accumulated under one key since the last drain. */
    public record Delta(Key key, long calls, long items, long tokens, long bytes) {}

    private static final class Counters {
        final LongAdder calls = new LongAdder();
        final LongAdder items = new LongAdder();
        final LongAdder tokens = new LongAdder();
        final LongAdder bytes = new LongAdder();
    }

    private final ConcurrentHashMap<Key, Counters> counters = new ConcurrentHashMap<>();

    /** Adds one embedding call's counts; a null egress counts as local. */
    public void record(String org, String model, String provider, Egress egress,
                       long calls, long items, long tokens, long bytes) {
        Egress.Kind kind = egress == null ? Egress.Kind.LOCAL : egress.kind();
        String destination = egress == null ? "local" : egress.destination();
        Key key = new Key(org, model, provider, kind, destination);
        // compute holds the bin lock, so a concurrent drain cannot remove the entry mid-update.
        counters.compute(key, (k, c) -> {
            Counters out = c == null ? new Counters() : c;
            out.calls.add(calls);
            out.items.add(items);
            out.tokens.add(tokens);
            out.bytes.add(bytes);
            return out;
        });
    }

    /** Takes every non-zero delta recorded so far and resets the counters. */
    public List<Delta> drain() {
        List<Delta> out = new ArrayList<>();
        for (Key key : counters.keySet()) {
            Counters c = counters.remove(key);
            if (c == null) {
                continue;
            }
            Delta d = new Delta(key, c.calls.sum(), c.items.sum(), c.tokens.sum(), c.bytes.sum());
            if (d.calls() != 0 || d.items() != 0 || d.tokens() != 0 || d.bytes() != 0) {
                out.add(d);
            }
        }
        return out;
    }
}
