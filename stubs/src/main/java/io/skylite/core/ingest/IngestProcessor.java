/* Stand-in for the host engine's ingest processor SPI: the Parameters the node hands to IngestPlugin.getProcessors. */
package io.skylite.core.ingest;

/** An ingest processor. */
public interface IngestProcessor {

    /** What a plug-in gets when it registers processors: the node's ingest service. */
    final class Parameters {
        /** The node's ingest service. */
        public final BaseIngestService ingestService;

        public Parameters(BaseIngestService ingestService) {
            this.ingestService = ingestService;
        }
    }
}
