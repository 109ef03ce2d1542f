/* Stand-in for the host engine's ActionFuture: the blocking result of a client call. */
package io.skylite.core.action;

import io.skylite.common.unit.TimeValue;

/** A pending result that can be waited for. */
public interface ActionFuture<T> {

    /** Waits at most {@code timeout}; a failure is rethrown unchecked, a timeout throws. */
    T actionGet(TimeValue timeout);
}
