/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

import javax.persistence.MappedSuperclass;

/** Marks entities of tables with many rows; nothing more than a BaseEntity. */
@MappedSuperclass
public abstract class HugeEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
