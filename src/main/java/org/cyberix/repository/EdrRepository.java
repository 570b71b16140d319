/*
 * Gives EDR entities the generic lookups and bulk delete of the base repository.
 */
package org.cyberix.repository;

import javax.ejb.Stateless;

import org.cyberix.model.rating.EDR;

@Stateless
public class EdrRepository extends EpiExtendedRepository<EDR> {
}
