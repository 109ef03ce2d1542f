/* Stand-in for the host engine's ResourceWatcherService (a createComponents argument the module does not use). */
package io.obronor.watcher;

/** Watches files for changes; the stand-in node watches none. */
public class ResourceWatcherService {}
