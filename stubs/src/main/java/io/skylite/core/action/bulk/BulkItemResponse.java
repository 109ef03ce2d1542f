/* Stand-in for the host engine's BulkItemResponse: the outcome of one bulk item. */
package io.skylite.core.action.bulk;

import io.skylite.core.action.DocWriteResponse;
import io.skylite.core.rest.RestStatus;

/** Either the item's write response or its failure. */
public class BulkItemResponse {
    private final DocWriteResponse response;
    private final Failure failure;

    /** Why one item failed, with the HTTP status its exception maps to. */
    public static class Failure {
        private final String index;
        private final String id;
        private final Exception cause;
        private final RestStatus status;

        public Failure(String index, String id, Exception cause, RestStatus status) {
            this.index = index;
            this.id = id;
            this.cause = cause;
            this.status = status;
        }

        public String getIndex() {
            return index;
        }

        public String getId() {
            return id;
        }

        public RestStatus getStatus() {
            return status;
        }

        public String getMessage() {
            return cause.toString();
        }
    }

    private BulkItemResponse(DocWriteResponse response, Failure failure) {
        this.response = response;
        this.failure = failure;
    }

    public static BulkItemResponse success(DocWriteResponse response) {
        return new BulkItemResponse(response, null);
    }

    public static BulkItemResponse failure(Failure failure) {
        return new BulkItemResponse(null, failure);
    }

    public String getIndex() {
        return failure != null ? failure.getIndex() : response.getIndex();
    }

    public String getId() {
        return failure != null ? failure.getId() : response.getId();
    }

    public boolean isFailed() {
        return failure != null;
    }

    public Failure getFailure() {
        return failure;
    }

    /** The failure's message, or null when the item succeeded. */
    public String getFailureMessage() {
        return failure == null ? null : failure.getMessage();
    }

    /** The item's write response, or null when it failed. */
    @SuppressWarnings("unchecked")
    public <T extends DocWriteResponse> T getResponse() {
        return (T) response;
    }
}
