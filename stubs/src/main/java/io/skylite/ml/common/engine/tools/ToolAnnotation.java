/* Stand-in for the agent engine's ToolAnnotation: marks a tool class with its type name. */
package io.skylite.ml.common.engine.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The tool's type name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ToolAnnotation {
    String value();
}
