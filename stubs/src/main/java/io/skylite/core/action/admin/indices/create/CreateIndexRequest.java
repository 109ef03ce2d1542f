/* Stand-in for the host engine's CreateIndexRequest. */
package io.skylite.core.action.admin.indices.create;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.admin.indices.alias.Alias;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.MediaType;

import java.util.ArrayList;
import java.util.List;

/** Create an index with a type-less JSON mapping and aliases; shard settings mean nothing in memory. */
public class CreateIndexRequest extends ActionRequest {
    private final String index;
    private String mapping;
    private final List<Alias> aliases = new ArrayList<>();

    public CreateIndexRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    /** The mapping JSON, or null. */
    public String mapping() {
        return mapping;
    }

    public CreateIndexRequest mapping(String source, MediaType type) {
        this.mapping = source;
        return this;
    }

    public CreateIndexRequest settings(Settings settings) {
        return this;
    }

    public List<Alias> aliases() {
        return aliases;
    }

    public CreateIndexRequest alias(Alias alias) {
        aliases.add(alias);
        return this;
    }
}
