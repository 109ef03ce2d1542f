/* Stand-in for the host engine's ActionListener: the callback of every asynchronous call. */
package io.skylite.common.action;

import io.skylite.common.CheckedConsumer;

import java.util.function.Consumer;

/** Receives the result or the failure of an asynchronous call. */
public interface ActionListener<T> {

    void onResponse(T response);

    void onFailure(Exception e);

    /** A listener from two lambdas; an exception thrown by {@code onResponse} goes to {@code onFailure}. */
    static <R> ActionListener<R> wrap(CheckedConsumer<R, ? extends Exception> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(R response) {
                try {
                    onResponse.accept(response);
                } catch (Exception e) {
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
