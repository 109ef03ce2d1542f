/* Stand-in for the host engine's IngestPlugin: a plug-in that adds ingest processors. */
package io.skylite.core.plugins;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.IngestProcessor;

import java.util.Map;

/** A plug-in that adds ingest processors; the node calls {@link #getProcessors} before createComponents. */
public interface IngestPlugin {
    /** The processor factories by type name. */
    default Map<String, AbstractProcessor.Factory<?>> getProcessors(IngestProcessor.Parameters parameters) {
        return Map.of();
    }
}
