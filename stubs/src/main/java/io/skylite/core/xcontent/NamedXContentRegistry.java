/* Stand-in for the host engine's NamedXContentRegistry (parser argument). */
package io.skylite.core.xcontent;

/** Registry of named parsers; the stand-in holds none. */
public class NamedXContentRegistry {
    public static final NamedXContentRegistry EMPTY = new NamedXContentRegistry();
}
