/* Stand-in for the host engine's ResourceAlreadyExistsException: creating something that exists. */
package io.skylite;

/** Thrown when a resource (e.g. an index) to be created already exists. */
public class ResourceAlreadyExistsException extends RuntimeException {
    public ResourceAlreadyExistsException(String msg) {
        super(msg);
    }
}
