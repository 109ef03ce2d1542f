/* Stand-in for the host engine's WriteRequest: a write that carries a refresh policy. */
package io.skylite.core.action;

/** Holds the refresh policies; the stand-in engine makes every write visible at once, whatever the policy. */
public interface WriteRequest {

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
}
