/* Stand-in for the host engine's MediaTypeRegistry. */
package io.skylite.core.xcontent;

/** The known media types. */
public final class MediaTypeRegistry {
    public static final MediaType JSON = new MediaType();

    private MediaTypeRegistry() {}
}
