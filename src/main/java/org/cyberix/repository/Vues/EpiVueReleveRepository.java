/*
 * Stateless repository for VueReleve, adding nothing beyond the inherited EpiExtendedRepository
 * operations.
 */
package org.cyberix.repository.Vues;

import javax.ejb.Stateless;

import org.cyberix.model.vue.VueReleve;
import org.cyberix.repository.EpiExtendedRepository;

@Stateless
public class EpiVueReleveRepository extends EpiExtendedRepository<VueReleve>{

}
