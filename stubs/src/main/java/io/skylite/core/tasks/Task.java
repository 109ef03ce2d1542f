/* Stand-in for the host engine's Task: a running action's record (the stand-in node passes null). */
package io.skylite.core.tasks;

/** A running action's task record. */
public class Task {}
