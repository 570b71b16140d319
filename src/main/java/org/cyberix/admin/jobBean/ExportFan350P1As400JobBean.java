/*
 * Exports FAN350P1 data to the AS400 by running the remote job exportFan350p1FromWsJob through the
 * inherited executeRemoteJob, with no container transaction.
 */
package org.cyberix.admin.jobBean;

import java.time.LocalDate;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.admin.exception.BusinessException;

/**
 * Job d'export FAN350P1 vers l'AS400, exécuté par un job distant.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ExportFan350P1As400JobBean extends AbstractAs400ExportJobBean {

	/**
	 * Returns the remote job's result string unchanged; a BusinessException from the call is
	 * passed on.
	 */
	public String execute(String wsUrl, long timeout, LocalDate startDate, LocalDate endDate) throws BusinessException {
		return executeRemoteJob("exportFan350p1FromWsJob", wsUrl, timeout, startDate, endDate);
	}
}
