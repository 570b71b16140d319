/*
 * Stateless bean that inherits the generic persistence service for DSLTerminalHistory and adds no
 * members.
 */
package org.cyberix.service.terminal;

import javax.ejb.Stateless;

import org.cyberix.model.DSLTerminalHistory;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class DSLHistoryService extends PersistenceService<DSLTerminalHistory> {

}
