/* Stand-in for the host engine's CreateIndexResponse. */
package io.skylite.core.action.admin.indices.create;

import io.skylite.core.action.support.AcknowledgedResponse;

/** The created index's name. */
public class CreateIndexResponse extends AcknowledgedResponse {
    private final String index;

    public CreateIndexResponse(String index) {
        super(true);
        this.index = index;
    }

    public String index() {
        return index;
    }
}
