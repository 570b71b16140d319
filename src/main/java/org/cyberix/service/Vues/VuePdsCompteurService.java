/*
 * Stateless persistence service for VuePdsCompteur entities; every operation comes from
 * PersistenceService.
 */
package org.cyberix.service.Vues;

import javax.ejb.Stateless;

import org.cyberix.model.vue.VuePdsCompteur;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class VuePdsCompteurService extends PersistenceService<VuePdsCompteur> {
}
