/*
 * Exposes PersistenceService, typed to TerminalHistory, as a stateless session bean that adds no
 * members of its own.
 */
package org.cyberix.service.history;

import javax.ejb.Stateless;

import org.cyberix.model.TerminalHistory;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class TerminalHistoryService extends PersistenceService<TerminalHistory>  {
}
