/* Stand-in for the host engine's RefreshResponse. */
package io.skylite.core.action.admin.indices.refresh;

import io.skylite.core.action.ActionResponse;

/** The targets were refreshed. */
public class RefreshResponse extends ActionResponse {}
