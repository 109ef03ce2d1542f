/* Stand-in for the host engine's RestStatus: HTTP status codes. */
package io.skylite.core.rest;

/** HTTP statuses the module and the node answer with. */
public enum RestStatus {
    OK(200), BAD_REQUEST(400), FORBIDDEN(403), NOT_FOUND(404), CONFLICT(409), TOO_MANY_REQUESTS(429),
    INTERNAL_SERVER_ERROR(500);

    private final int status;

    RestStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
