/* Stand-in for the host engine's RestController (a getRestHandlers argument the module does not use). */
package org.opensearch.rest;

/** The node's route table; the stand-in node keeps its own. */
public class RestController {}
