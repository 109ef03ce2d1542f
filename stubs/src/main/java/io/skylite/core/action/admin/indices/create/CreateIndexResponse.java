/* Stand-in for the host engine's CreateIndexResponse. */
package io.skylite.core.action.admin.indices.create;

import io.skylite.core.action.support.AcknowledgedResponse;

/** The index was created. */
public class CreateIndexResponse extends AcknowledgedResponse {}
