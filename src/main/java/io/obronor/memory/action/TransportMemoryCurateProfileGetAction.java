/*
 * Shows an org's curate profile: the stored body when the org has one, else the neutral profile
 * every org without one curates under. A bare request (no org) shows the caller's own org, as the
 * operator identity resolves it.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.CurateProfileStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.curate.CurateProfile;
import io.skylite.memory.curate.OpParser;
import io.skylite.memory.transport.MemoryCurateProfileGetAction;
import io.skylite.memory.transport.MemoryCurateProfileRequest;
import io.skylite.memory.transport.MemoryMapResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransportMemoryCurateProfileGetAction extends HandledTransportAction<MemoryCurateProfileRequest, MemoryMapResponse> {

    private final CurateProfileStore profiles;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryCurateProfileGetAction(
        TransportService transportService,
        ActionFilters actionFilters,
        CurateProfileStore profiles,
        MemoryTenancyConfigHolder tenancyConfig
    ) {
        super(MemoryCurateProfileGetAction.NAME, transportService, actionFilters, MemoryCurateProfileRequest::new);
        this.profiles = profiles;
        this.tenancyConfig = tenancyConfig;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryCurateProfileRequest request, ActionListener<MemoryMapResponse> listener) {
        String org = request.org() != null
            ? request.org()
            : MemoryTenancy.resolveOperator(threadContext, tenancyConfig.get()).org();
        profiles.getBody(org, ActionListener.wrap(stored -> {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("org", org);
            body.put("configured", stored != null);
            body.put("profile", stored == null ? MemoryMapResponse.rendered(CurateProfile.neutral()) : parsed(stored));
            listener.onResponse(new MemoryMapResponse(body));
        }, listener::onFailure));
    }

    /** The stored body as an object; a body that no longer parses is shown as the raw text. */
    private static Object parsed(String stored) {
        try {
            return OpParser.parseObject(stored);
        } catch (IllegalArgumentException e) {
            return stored;
        }
    }
}
