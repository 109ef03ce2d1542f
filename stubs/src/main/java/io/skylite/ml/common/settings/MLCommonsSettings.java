/* Stand-in for the agent engine's settings the memory module reads (the host registers them). */
package io.skylite.ml.common.settings;

import io.skylite.core.settings.Setting;

/** Agent-engine settings. */
public final class MLCommonsSettings {

    private MLCommonsSettings() {}

    /** Whether the MCP server is on; tools register with its registry only then. */
    public static final Setting<Boolean> ML_COMMONS_MCP_SERVER_ENABLED = Setting.boolSetting(
        "plugins.ml.mcp_server.enabled", false, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /** The org given to migrated conversations that carry none. */
    public static final Setting<String> MEMORY_MIGRATION_DEFAULT_ORG = Setting.simpleString(
        "plugins.ml.memory_migration.default_org", "default", Setting.Property.NodeScope, Setting.Property.Dynamic);
}
