/* Stand-in for the host engine's ThreadContext: per-thread request transients. */
package io.skylite.core.common.concurrent;

import java.util.HashMap;
import java.util.Map;

/** Transients that travel with the current thread's request. */
public final class ThreadContext {

    /** Copied on write, so a saved or captured map never changes. */
    private final ThreadLocal<Map<String, Object>> transients = ThreadLocal.withInitial(Map::of);

    /** Restores the context it was taken from. */
    public interface StoredContext extends AutoCloseable {
        @Override
        void close();
    }

    /** Clears the context; closing the result restores it. */
    public StoredContext stashContext() {
        Map<String, Object> saved = transients.get();
        transients.set(Map.of());
        return () -> transients.set(saved);
    }

    /** Wraps {@code r} so that it runs under the context current now, on whatever thread runs it. */
    public Runnable preserveContext(Runnable r) {
        Map<String, Object> captured = transients.get();
        return () -> {
            Map<String, Object> saved = transients.get();
            transients.set(captured);
            try {
                r.run();
            } finally {
                transients.set(saved);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T getTransient(String key) {
        return (T) transients.get().get(key);
    }

    public void putTransient(String key, Object value) {
        Map<String, Object> t = new HashMap<>(transients.get());
        t.put(key, value);
        transients.set(t);
    }
}
