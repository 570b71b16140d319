/*
 * Fixes the paginated resource type to BaseEntity so Immutables generates an immutable
 * implementation with a builder.
 */
package org.cyberix.apiv2.generic;

import org.immutables.value.Value;
import org.cyberix.apiv2.models.PaginatedResource;
import org.cyberix.model.BaseEntity;

@Value.Immutable
public interface GenericPaginatedResource extends PaginatedResource<BaseEntity> {
}
