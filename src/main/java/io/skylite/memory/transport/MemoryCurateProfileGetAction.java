/*
 * Action type of the memory module's curate profile get (show an org's profile) action: its
 * transport name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Curate profile get (show an org's profile); answered with a {@link MemoryMapResponse}. */
public final class MemoryCurateProfileGetAction extends ActionType<MemoryMapResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/curate/profile/get";
    public static final MemoryCurateProfileGetAction INSTANCE = new MemoryCurateProfileGetAction();

    private MemoryCurateProfileGetAction() {
        super(NAME);
    }
}
