/*
 * Action type of the memory module's audit (audit trail page) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Audit (audit trail page); answered with a {@link MemoryAuditResponse}. */
public final class MemoryAuditAction extends ActionType<MemoryAuditResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/audit";
    public static final MemoryAuditAction INSTANCE = new MemoryAuditAction();

    private MemoryAuditAction() {
        super(NAME);
    }
}
