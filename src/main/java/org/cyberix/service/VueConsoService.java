/*
 * Stateless persistence service for VueConso entities, with all behaviour inherited from
 * PersistenceService.
 */
package org.cyberix.service;

import javax.ejb.Stateless;

import org.cyberix.model.vue.VueConso;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class VueConsoService extends PersistenceService<VueConso> {
}
