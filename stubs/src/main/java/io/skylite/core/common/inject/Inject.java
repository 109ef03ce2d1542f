/* Stand-in for the host engine's Inject: marks the constructor the node builds a transport action with. */
package io.skylite.core.common.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The constructor whose parameters the node fills with its services and the plug-in's components, by type. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD})
public @interface Inject {}
