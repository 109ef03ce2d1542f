/*
 * Action type: read one message.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Read one message. */
public final class InteractionGetAction extends ActionType<InteractionResponse> {

    /**
     * Transport name passed to ActionType by the constructor, so it is the identity under which
     * this action is registered and sent.
     */
    public static final String NAME = "cluster:admin/obronor/memory/interaction/get";
    public static final InteractionGetAction INSTANCE = new InteractionGetAction();

    /**
     * Private, so INSTANCE stays the single shared action object.
     */
    private InteractionGetAction() {
        super(NAME);
    }
}
