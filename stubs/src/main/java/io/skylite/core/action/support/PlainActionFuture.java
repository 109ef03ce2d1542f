/* Stand-in for the host engine's PlainActionFuture: a listener that can be waited on. */
package io.skylite.core.action.support;

import io.skylite.common.action.ActionListener;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.ActionFuture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Completes with the first response or failure. {@link #actionGet} rethrows a RuntimeException failure as is and
 * wraps a checked one in a {@link CompletionException}.
 */
public class PlainActionFuture<T> implements ActionListener<T>, ActionFuture<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    @Override
    public void onResponse(T response) {
        future.complete(response);
    }

    @Override
    public void onFailure(Exception e) {
        future.completeExceptionally(e);
    }

    @Override
    public T actionGet(TimeValue timeout) {
        try {
            return future.get(timeout.millis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new CompletionException(cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException("timed out after [" + timeout.millis() + "ms] waiting for a response", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for a response", e);
        }
    }
}
