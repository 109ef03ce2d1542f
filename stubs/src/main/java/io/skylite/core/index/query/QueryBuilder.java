/* Stand-in for the host engine's QueryBuilder: the common type of every query; each renders itself as query DSL JSON. */
package io.skylite.core.index.query;

import io.skylite.core.xcontent.ToXContentObject;

/** A query; {@code toXContent} writes one JSON object such as {@code {"term":{"f":{"value":"v"}}}}, which the engine evaluates. */
public interface QueryBuilder extends ToXContentObject {}
