/* Stand-in for the host engine's VersionConflictEngineException (409). */
package io.skylite.core.index.engine;

import io.skylite.SkyliteStatusException;
import io.skylite.core.rest.RestStatus;

/** A create of an existing id, or a seqNo/primaryTerm check that did not hold. */
public class VersionConflictEngineException extends SkyliteStatusException {

    public VersionConflictEngineException(String index, String id, String reason) {
        super("[{}]: version conflict, {} (index [{}])", RestStatus.CONFLICT, id, reason, index);
    }
}
