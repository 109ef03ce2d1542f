/* Stand-in for the host engine's IndicesAliasesRequest: alias adds and removes applied together. */
package io.skylite.core.action.admin.indices.alias;

import io.skylite.core.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

/** A batch of alias actions, applied atomically. */
public class IndicesAliasesRequest extends ActionRequest {
    private final List<AliasActions> actions = new ArrayList<>();

    public IndicesAliasesRequest addAliasAction(AliasActions action) {
        actions.add(action);
        return this;
    }

    public List<AliasActions> getAliasActions() {
        return actions;
    }

    /** Add or remove one alias on one index; {@code writeIndex} null leaves the flag unset. */
    public static class AliasActions {
        private final boolean add;
        private String index;
        private String alias;
        private Boolean writeIndex;

        private AliasActions(boolean add) {
            this.add = add;
        }

        public static AliasActions add() {
            return new AliasActions(true);
        }

        public static AliasActions remove() {
            return new AliasActions(false);
        }

        public boolean isAdd() {
            return add;
        }

        public String index() {
            return index;
        }

        public AliasActions index(String index) {
            this.index = index;
            return this;
        }

        public String alias() {
            return alias;
        }

        public AliasActions alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Boolean writeIndex() {
            return writeIndex;
        }

        public AliasActions writeIndex(Boolean writeIndex) {
            this.writeIndex = writeIndex;
            return this;
        }
    }
}
