/* Stand-in for the host engine's Alias: an alias put on an index at creation. */
package io.skylite.core.action.admin.indices.alias;

/** An alias name. */
public class Alias {
    private final String name;

    public Alias(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
