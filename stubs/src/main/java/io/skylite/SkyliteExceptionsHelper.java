/* Stand-in for the host engine's SkyliteExceptionsHelper: sees through wrapper exceptions. */
package io.skylite;

import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Exception helpers. */
public final class SkyliteExceptionsHelper {
    private SkyliteExceptionsHelper() {}

    /**
     * The first cause that is not a wrapper. Wrappers are the JDK's future/reflection wrappers and a plain
     * {@code RuntimeException} that only carries a cause (what a blocking future throws for a checked failure).
     */
    public static Throwable unwrapCause(Throwable t) {
        Throwable cur = t;
        for (int i = 0; i < 16 && cur != null && cur.getCause() != null && cur.getCause() != cur && isWrapper(cur); i++) {
            cur = cur.getCause();
        }
        return cur;
    }

    private static boolean isWrapper(Throwable t) {
        return t instanceof ExecutionException || t instanceof CompletionException || t instanceof UncheckedIOException
            || t instanceof InvocationTargetException || t.getClass() == RuntimeException.class;
    }
}
