/* Stand-in for the host engine's Environment: the node's settings as the plug-in sees them. */
package io.skylite.core.env;

import io.skylite.core.settings.Settings;

/** The node environment: its settings. */
public class Environment {
    private final Settings settings;

    public Environment(Settings settings) {
        this.settings = settings;
    }

    /** The node settings, secure values included. */
    public Settings settings() {
        return settings;
    }
}
