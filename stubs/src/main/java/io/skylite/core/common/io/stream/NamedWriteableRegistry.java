/* Stand-in for the host engine's NamedWriteableRegistry (a type the plug-in receives). */
package io.skylite.core.common.io.stream;

/** Registry of named wire types; the stand-in node holds none. */
public class NamedWriteableRegistry {}
