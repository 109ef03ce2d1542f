/* Stand-in for the host engine's AcknowledgedResponse: the answer of index deletes and alias changes. */
package io.skylite.core.action.support;

import io.skylite.core.action.ActionResponse;

/** The change was applied (a failure goes to the listener instead). */
public class AcknowledgedResponse extends ActionResponse {}
