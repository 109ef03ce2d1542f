/* Stand-in for the host engine's SkyliteRejectedExecutionException: work refused (HTTP 429). */
package io.skylite.common.util.concurrent;

/** Work that was refused because a limit is reached. */
public class SkyliteRejectedExecutionException extends RuntimeException {
    public SkyliteRejectedExecutionException(String msg) {
        super(msg);
    }
}
