/* Stand-in for the host engine's DeprecationHandler (parser argument). */
package io.skylite.core.xcontent;

/** Told about deprecated fields while parsing; the stand-in ignores them. */
public interface DeprecationHandler {
    DeprecationHandler IGNORE_DEPRECATIONS = new DeprecationHandler() {};
}
