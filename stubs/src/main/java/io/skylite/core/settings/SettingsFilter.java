/* Stand-in for the host engine's SettingsFilter (a getRestHandlers argument the module does not use). */
package io.skylite.core.settings;

/** Filters secret settings out of rendered output; the stand-in filters nothing. */
public class SettingsFilter {}
