/* Stand-in for the host engine's AcknowledgedResponse: the answer of index deletes and alias changes. */
package io.skylite.core.action.support;

import io.skylite.core.action.ActionResponse;

/** Whether the change was applied. */
public class AcknowledgedResponse extends ActionResponse {
    private final boolean acknowledged;

    public AcknowledgedResponse(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
