/*
 * Action type of the memory module's curate profile put (set or reset an org's profile) action: its
 * transport name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Curate profile put (set or reset an org's profile); answered with a {@link MemoryMapResponse}. */
public final class MemoryCurateProfilePutAction extends ActionType<MemoryMapResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/curate/profile/put";
    public static final MemoryCurateProfilePutAction INSTANCE = new MemoryCurateProfilePutAction();

    private MemoryCurateProfilePutAction() {
        super(NAME);
    }
}
