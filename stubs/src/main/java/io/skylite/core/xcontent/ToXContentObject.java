/* Stand-in for the host engine's ToXContentObject: a ToXContent that renders a whole object. */
package io.skylite.core.xcontent;

/** A {@link ToXContent} that writes one complete JSON object. */
public interface ToXContentObject extends ToXContent {}
