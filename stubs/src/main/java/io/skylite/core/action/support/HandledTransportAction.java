/* Stand-in for the host engine's HandledTransportAction: the base of the plug-in's transport actions. */
package io.skylite.core.action.support;

import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.transport.TransportService;

/** A transport action; the stand-in runs in process, so the transport service and request reader go unused. */
public abstract class HandledTransportAction<Request extends ActionRequest, Response extends ActionResponse>
        extends TransportAction<Request, Response> {

    protected HandledTransportAction(String actionName, TransportService transportService, ActionFilters actionFilters,
                                     Writeable.Reader<Request> requestReader) {
        super(actionName);
    }
}
