/*
 * Sets or resets an org's curate profile. A reset drops the stored profile (the org curates under
 * the neutral one again). A put first checks that the body parses as a valid profile, so an invalid
 * body is refused with 400 instead of being stored and silently ignored, then stores it verbatim.
 */
package io.obronor.memory.action;

import io.obronor.memory.service.CurateProfileStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.curate.CurateProfile;
import io.skylite.memory.curate.OpParser;
import io.skylite.memory.transport.MemoryCurateProfilePutAction;
import io.skylite.memory.transport.MemoryCurateProfileRequest;
import io.skylite.memory.transport.MemoryMapResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransportMemoryCurateProfilePutAction extends HandledTransportAction<MemoryCurateProfileRequest, MemoryMapResponse> {

    private final CurateProfileStore profiles;

    @Inject
    public TransportMemoryCurateProfilePutAction(
        TransportService transportService,
        ActionFilters actionFilters,
        CurateProfileStore profiles
    ) {
        super(MemoryCurateProfilePutAction.NAME, transportService, actionFilters, MemoryCurateProfileRequest::new);
        this.profiles = profiles;
    }

    @Override
    protected void doExecute(Task task, MemoryCurateProfileRequest request, ActionListener<MemoryMapResponse> listener) {
        String org = request.org();
        ActionListener<String> answer = ActionListener.wrap(result -> {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("org", org);
            body.put("result", result);
            listener.onResponse(new MemoryMapResponse(body));
        }, listener::onFailure);
        if (request.reset()) {
            profiles.delete(org, answer);
            return;
        }
        if (request.body() == null) {
            listener.onFailure(new IllegalArgumentException("a curate profile body is required"));
            return;
        }
        // Throws IllegalArgumentException (400) on a body that is not a valid profile.
        CurateProfile.parse(org, OpParser.parseObject(request.body()));
        profiles.put(org, request.body(), answer);
    }
}
