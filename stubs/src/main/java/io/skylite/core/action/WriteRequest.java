/* Stand-in for the host engine's WriteRequest: a write that carries a refresh policy. */
package io.skylite.core.action;

/** A write request; the stand-in engine makes every write visible at once, whatever the policy. */
public interface WriteRequest<R> {

    /** When a write becomes visible to search; {@link #getValue()} is the REST spelling. */
    enum RefreshPolicy {
        NONE("false"), IMMEDIATE("true"), WAIT_UNTIL("wait_for");

        private final String value;

        RefreshPolicy(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Sets the policy; returns the request itself. */
    R setRefreshPolicy(RefreshPolicy policy);
}
