/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

/** An entity that can be invoiced on its own (billing account, subscription, ...). */
public interface IBillableEntity extends IEntity {
}
