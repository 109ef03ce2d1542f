/* Stand-in for the host engine's ThreadContext: per-thread request headers and transients. */
package io.skylite.core.common.concurrent;

import java.util.HashMap;
import java.util.Map;

/** Headers and transients that travel with the current thread's request. */
public final class ThreadContext {

    private record State(Map<String, String> headers, Map<String, Object> transients) {
        static final State EMPTY = new State(Map.of(), Map.of());
    }

    private final ThreadLocal<State> state = ThreadLocal.withInitial(() -> State.EMPTY);

    /** Restores the context it was taken from. */
    public interface StoredContext extends AutoCloseable {
        @Override
        void close();
    }

    /** Clears the context; closing the result restores it. */
    public StoredContext stashContext() {
        State saved = state.get();
        state.set(State.EMPTY);
        return () -> state.set(saved);
    }

    /** Wraps {@code r} so that it runs under the context current now, on whatever thread runs it. */
    public Runnable preserveContext(Runnable r) {
        State captured = state.get();
        return () -> {
            State saved = state.get();
            state.set(captured);
            try {
                r.run();
            } finally {
                state.set(saved);
            }
        };
    }

    public String getHeader(String key) {
        return state.get().headers().get(key);
    }

    public void putHeader(String key, String value) {
        State s = state.get();
        Map<String, String> h = new HashMap<>(s.headers());
        h.put(key, value);
        state.set(new State(h, s.transients()));
    }

    @SuppressWarnings("unchecked")
    public <T> T getTransient(String key) {
        return (T) state.get().transients().get(key);
    }

    public void putTransient(String key, Object value) {
        State s = state.get();
        Map<String, Object> t = new HashMap<>(s.transients());
        t.put(key, value);
        state.set(new State(s.headers(), t));
    }
}
