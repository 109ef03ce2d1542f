/* Stand-in for the host engine's GroupedActionListener: collects a fixed number of results into one callback. */
package io.skylite.core.action;

import io.skylite.common.action.ActionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers the delegate once {@code groupSize} calls arrived: with all responses, or with the first
 * failure (later failures are added to it as suppressed).
 */
public class GroupedActionListener<T> implements ActionListener<T> {
    private final ActionListener<Collection<T>> delegate;
    private final AtomicInteger countDown;
    private final List<T> results = Collections.synchronizedList(new ArrayList<>());
    private final AtomicReference<Exception> failure = new AtomicReference<>();

    public GroupedActionListener(ActionListener<Collection<T>> delegate, int groupSize) {
        if (groupSize <= 0) {
            throw new IllegalArgumentException("groupSize must be greater than 0 but was " + groupSize);
        }
        this.delegate = delegate;
        this.countDown = new AtomicInteger(groupSize);
    }

    @Override
    public void onResponse(T response) {
        results.add(response);
        done();
    }

    @Override
    public void onFailure(Exception e) {
        if (!failure.compareAndSet(null, e)) {
            failure.get().addSuppressed(e);
        }
        done();
    }

    private void done() {
        if (countDown.decrementAndGet() != 0) {
            return;
        }
        if (failure.get() != null) {
            delegate.onFailure(failure.get());
        } else {
            delegate.onResponse(Collections.unmodifiableList(new ArrayList<>(results)));
        }
    }
}
