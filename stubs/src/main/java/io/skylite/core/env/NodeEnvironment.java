/* Stand-in for the host engine's NodeEnvironment (a createComponents argument the module does not use). */
package io.skylite.core.env;

/** The node's data paths; the stand-in node keeps everything in memory. */
public class NodeEnvironment {}
