/* Stand-in for the host engine's IndexNotFoundException (404). */
package io.skylite.core.index;

import io.skylite.SkyliteStatusException;
import io.skylite.core.rest.RestStatus;

/** A strict request named an index or alias that does not exist. */
public class IndexNotFoundException extends SkyliteStatusException {

    public IndexNotFoundException(String index) {
        super("no such index [{}]", RestStatus.NOT_FOUND, index);
    }
}
