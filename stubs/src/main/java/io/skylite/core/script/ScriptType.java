/* Stand-in for the host engine's ScriptType. */
package io.skylite.core.script;

/** Where a script's source comes from. */
public enum ScriptType { INLINE }
