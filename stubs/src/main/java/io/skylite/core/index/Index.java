/* Stand-in for the host engine's Index: an index's identity. */
package io.skylite.core.index;

/** An index name. */
public record Index(String name) {

    public String getName() {
        return name;
    }
}
