/*
 * Static helper that picks what a failed backend call hands to its listener: exceptions pass
 * through, VM errors are rethrown on the calling thread, and any other throwable is logged and
 * wrapped with an internal-server-error status. describe renders a throwable together with its
 * deepest cause for those messages.
 */
package io.obronor.memory.service;

import io.skylite.SkyliteStatusException;
import io.skylite.core.rest.RestStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Normalizes the failures a memory backend call can deliver: exceptions keep flowing
 * to listeners untouched, a {@link VirtualMachineError} is rethrown, and any other
 * {@link Throwable} is mapped to a {@link SkyliteStatusException} that carries the
 * underlying cause.
 */
final class ProviderCallFailures {
    private static final Logger logger = LogManager.getLogger(ProviderCallFailures.class);

    private ProviderCallFailures() {
    }

    /**
     * The failure to deliver for a backend call that ended with {@code failure}.
     * A recoverable {@link Exception} is delivered untouched. A host-threatening
     * {@link VirtualMachineError} (OutOfMemoryError, StackOverflowError) is
     * rethrown. Anything else that is not an {@link Exception} (a {@link LinkageError}
     * from provider wiring, ...) is logged at ERROR and mapped to a
     * {@link SkyliteStatusException} carrying the cause.
     *
     * @param operation the backend call that failed, for the log and the message.
     * @param providerName the resolved provider's name, for the log and the message.
     * @param failure the throwable that ended the backend call.
     */
    static Exception toRequestFailure(final String operation, final String providerName,
                                      final Throwable failure) {
        if (failure instanceof Exception exception) {
            return exception;
        }
        // Rethrowing means no listener is notified for this failure; it leaves this method as a
        // throw.
        if (failure instanceof VirtualMachineError vmError) {
            // The JVM running out of stack or heap is not a request failure to be
            // converted into a 500 envelope.
            throw vmError;
        }
        // The cast selects the lazy-supplier overload, so the message string is only built when
        // ERROR logging is enabled.
        logger.error((Supplier<?>) () -> "memory " + operation + " provider [" + providerName
            + "] failed with an error; failing the request", failure);
        // The placeholders take operation, providerName and describe(failure) in that order; the
        // original throwable is kept as the cause.
        return new SkyliteStatusException("memory {} provider [{}] failed: {}",
            RestStatus.INTERNAL_SERVER_ERROR, failure, operation, providerName, describe(failure));
    }

    /** The throwable's identity plus its root cause, for logs and response messages. */
    static String describe(final Throwable failure) {
        Throwable root = failure;
        // The walk stops when a cause points to itself, so a self-caused throwable does not loop
        // forever.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Example: a NoClassDefFoundError caused by a ClassNotFoundException renders as the
        // error's class name plus " caused by " plus the root's toString; a throwable with no
        // cause renders as its own toString.
        return root == failure
            ? failure.toString()
            : failure.getClass().getName() + " caused by " + root;
    }
}
