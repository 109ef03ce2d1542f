/* Stand-in for the host engine's CheckedConsumer: a consumer that may throw. */
package io.skylite.common;

/** A consumer whose body may throw {@code E}. */
@FunctionalInterface
public interface CheckedConsumer<T, E extends Exception> {
    void accept(T t) throws E;
}
