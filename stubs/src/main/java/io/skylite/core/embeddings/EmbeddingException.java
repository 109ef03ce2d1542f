/* Stand-in for the host's EmbeddingException: a failed embed call, with a retry hint. */
package io.skylite.core.embeddings;

/** A failed embed call. Retryable failures (throttling, 5xx, I/O) may carry a back-off hint. */
public class EmbeddingException extends Exception {
    private final boolean retryable;
    private final long retryAfterMillis;

    public EmbeddingException(String message) {
        this(message, null, false, -1);
    }

    public EmbeddingException(String message, Throwable cause) {
        this(message, cause, false, -1);
    }

    public EmbeddingException(String message, Throwable cause, boolean retryable, long retryAfterMillis) {
        super(message, cause);
        this.retryable = retryable;
        this.retryAfterMillis = retryAfterMillis;
    }

    /** Whether the same call may succeed later. */
    public boolean isRetryable() {
        return retryable;
    }

    /** The backend's back-off hint in milliseconds; -1 when there is none. */
    public long retryAfterMillis() {
        return retryAfterMillis;
    }
}
