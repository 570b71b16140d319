/*
 * Stateless persistence service for VueReleve entities, adding nothing to PersistenceService.
 */
package org.cyberix.service.Vues;

import javax.ejb.Stateless;

import org.cyberix.model.vue.VueReleve;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class VueReleveService  extends PersistenceService<VueReleve> {
}
