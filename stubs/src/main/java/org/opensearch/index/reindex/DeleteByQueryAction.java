/* Stand-in for the host engine's DeleteByQueryAction: the built-in action NodeClient runs on the engine. */
package org.opensearch.index.reindex;

import io.skylite.core.action.ActionType;

/** Deletes every document a query matches. */
public class DeleteByQueryAction extends ActionType<BulkByScrollResponse> {
    public static final DeleteByQueryAction INSTANCE = new DeleteByQueryAction();

    private DeleteByQueryAction() {
        super("indices:data/write/delete/byquery");
    }
}
