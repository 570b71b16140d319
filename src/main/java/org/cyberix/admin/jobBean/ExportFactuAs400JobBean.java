package org.cyberix.admin.jobBean;

import java.time.LocalDate;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.admin.exception.BusinessException;

/**
 * Job d'export des factures vers l'AS400, exécuté par un job distant.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ExportFactuAs400JobBean extends AbstractAs400ExportJobBean {

	/**
	 * Appel du WS exécutant le job distant d'export.
	 *
	 * @param wsUrl     the web service URL
	 * @param timeout   the timeout
	 * @param startDate the start export date
	 * @param endDate   the end export date
	 * @return the remote job result
	 * @throws BusinessException business exception.
	 */
	public String execute(String wsUrl, long timeout, LocalDate startDate, LocalDate endDate) throws BusinessException {
		// Delegates to the remote job exportAllFactuFromWsJob. The class-level NOT_SUPPORTED keeps
		// the call, up to its timeout, outside any transaction.
		return executeRemoteJob("exportAllFactuFromWsJob", wsUrl, timeout, startDate, endDate);
	}
}
