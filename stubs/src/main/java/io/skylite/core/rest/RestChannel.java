/* Stand-in for the host engine's RestChannel: where a handler sends its HTTP answer. */
package io.skylite.core.rest;

import io.skylite.ResourceAlreadyExistsException;
import io.skylite.SkyliteExceptionsHelper;
import io.skylite.SkyliteStatusException;
import io.skylite.common.util.concurrent.SkyliteRejectedExecutionException;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Locale;

/** Takes one answer to a request: a status and a JSON body. */
public interface RestChannel {

    void sendResponse(RestStatus status, String json);

    /** Answers with the status of {@code e} and {@code {"error":{"type":..,"reason":..},"status":N}}. */
    default void sendFailure(Exception e) {
        Throwable cause = SkyliteExceptionsHelper.unwrapCause(e);
        RestStatus status = statusOf(cause);
        try (XContentBuilder b = new XContentBuilder()) {
            b.startObject().startObject("error")
                .field("type", typeOf(cause))
                .field("reason", String.valueOf(cause.getMessage()))
                .endObject()
                .field("status", status.getStatus())
                .endObject();
            sendResponse(status, b.toString());
        } catch (IOException io) {
            sendResponse(RestStatus.INTERNAL_SERVER_ERROR, "{\"status\":500}");
        }
    }

    /** The HTTP status a failure answers with. */
    static RestStatus statusOf(Throwable t) {
        if (t instanceof SkyliteStatusException s) return s.status();
        if (t instanceof ResourceAlreadyExistsException) return RestStatus.BAD_REQUEST;
        if (t instanceof SkyliteRejectedExecutionException) return RestStatus.TOO_MANY_REQUESTS;
        if (t instanceof IllegalArgumentException) return RestStatus.BAD_REQUEST;
        return RestStatus.INTERNAL_SERVER_ERROR;
    }

    /** E.g. {@code illegal_argument_exception} for an IllegalArgumentException. */
    static String typeOf(Throwable t) {
        return t.getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
