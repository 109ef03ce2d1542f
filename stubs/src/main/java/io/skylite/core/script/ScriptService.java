/* Stand-in for the host engine's ScriptService (a createComponents argument the module does not use). */
package io.skylite.core.script;

/** Compiles scripts; update scripts are run by the stand-in engine itself. */
public class ScriptService {}
