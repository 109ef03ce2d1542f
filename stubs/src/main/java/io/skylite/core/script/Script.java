/* Stand-in for the host engine's Script: an update script with its language, source and parameters. */
package io.skylite.core.script;

import java.util.Map;

/** A script as an update request carries it; the engine runs it on the document. */
public record Script(ScriptType type, String lang, String source, Map<String, Object> params) {}
