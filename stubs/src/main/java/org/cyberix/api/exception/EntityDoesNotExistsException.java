/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.exception;

/** The entity an API call names does not exist. */
public class EntityDoesNotExistsException extends CyberixApiException {

    private static final long serialVersionUID = 1L;

    public EntityDoesNotExistsException(String message) {
        super(message);
    }

    public EntityDoesNotExistsException(Class<?> entityClass, String code) {
        super(entityClass.getSimpleName() + " with code=" + code + " does not exists.");
    }

    public EntityDoesNotExistsException(Class<?> entityClass, Long id) {
        super(entityClass.getSimpleName() + " with id=" + id + " does not exists.");
    }
}
