/* Stand-in for the host engine's IndexScopedSettings (a getRestHandlers argument the module does not use). */
package io.skylite.core.settings;

/** The registry of index-level settings; the stand-in holds none. */
public class IndexScopedSettings {}
