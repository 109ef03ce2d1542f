/* Stand-in for the host engine's DocWriteRequest: the common type of index, update and delete requests (bulk items). */
package io.skylite.core.action;

/** A single-document write. */
public interface DocWriteRequest {

    /** The kind of index write; CREATE fails when the id already exists. */
    enum OpType { INDEX, CREATE }

    String index();

    String id();
}
