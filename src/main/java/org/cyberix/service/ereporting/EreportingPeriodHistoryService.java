package org.cyberix.service.ereporting;

import javax.ejb.Stateless;

import org.cyberix.model.ereporting.EreportingPeriodHistory;
import org.cyberix.service.base.PersistenceService;

/** Persistence service for the status history of the e-reporting periods. */
@Stateless
public class EreportingPeriodHistoryService extends PersistenceService<EreportingPeriodHistory> {
}
