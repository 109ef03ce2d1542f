/* Stand-in for the host engine's ingest processor base: only its Factory type, which IngestPlugin.getProcessors names. */
package io.skylite.common.processor;

/** Base of ingest processors. */
public abstract class AbstractProcessor {

    /** Builds processors of type {@code T}; a plug-in returns these by processor name. */
    public interface Factory<T> {}
}
