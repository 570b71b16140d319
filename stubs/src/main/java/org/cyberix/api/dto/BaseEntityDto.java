/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto;

import java.io.Serializable;

/** Base of the API data-transfer objects. */
public abstract class BaseEntityDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
