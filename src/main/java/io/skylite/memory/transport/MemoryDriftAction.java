/*
 * Action type of the drift check: set a scope's goal and constraints and/or score a response
 * against them.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** The drift check action. */
public final class MemoryDriftAction extends ActionType<MemoryDriftResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/drift";
    public static final MemoryDriftAction INSTANCE = new MemoryDriftAction();

    private MemoryDriftAction() {
        super(NAME);
    }
}
