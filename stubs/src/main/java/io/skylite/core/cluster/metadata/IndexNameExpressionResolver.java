/* Stand-in for the host engine's IndexNameExpressionResolver (a plug-in parameter; the engine resolves names itself). */
package io.skylite.core.cluster.metadata;

/** Resolves index expressions; the stand-in node hands one to the plug-in, which does not call it. */
public class IndexNameExpressionResolver {}
