/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

/** An entity with a database id. */
public interface IEntity {

    Object getId();

    default boolean isTransient() {
        return getId() == null;
    }
}
