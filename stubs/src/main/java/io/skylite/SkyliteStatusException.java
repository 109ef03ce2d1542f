/* Stand-in for the host engine's SkyliteStatusException: a failure that carries its HTTP status. */
package io.skylite;

import io.skylite.core.rest.RestStatus;

/** A failure with a {@link RestStatus}; {@code {}} in the message is replaced by the args in order. */
public class SkyliteStatusException extends RuntimeException {
    private final RestStatus status;

    public SkyliteStatusException(String msg, RestStatus status, Object... args) {
        this(msg, status, null, args);
    }

    public SkyliteStatusException(String msg, RestStatus status, Throwable cause, Object... args) {
        super(format(msg, args), cause);
        this.status = status;
    }

    public RestStatus status() {
        return status;
    }

    private static String format(String msg, Object... args) {
        if (msg == null || args == null) return msg;
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) break;
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }
}
