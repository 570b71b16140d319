/*
 * Adds to a terminal's activation counter the number of whole months between its last active
 * period and a given month, then stores that month as the new last active period. Both dates are
 * first moved to the start of their period, so the day within the month does not change the count.
 * Each call handles one terminal and reports success or failure through the shared
 * JobExecutionResultImpl instead of throwing.
 */
package org.cyberix.admin.job.terminalcounteractivationincrease.async;

import java.time.LocalDate;
import java.time.Period;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class UnitTerminalCounterActivationJobBean {

	@Inject
	private TerminalService terminalService;
	protected static Logger log = LoggerFactory.getLogger(JobUtils.class.getName());

	/**
	 * REQUIRES_NEW commits each terminal's update separately from any transaction the caller
	 * holds.
	 */
	@JpaAmpNewTx
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void execute(Long terminalId, Date month, JobExecutionResultImpl result) {

		// The lookup is outside the try, so its exceptions reach the caller instead of being
		// counted as item errors.
		Terminal terminal = terminalService.findById(terminalId);
		try {
			LocalDate lastActivePeriod = DateUtils.getStartDateOfPeriod(DateUtils.toLocalDateTime(terminal.getLastActivePeriod())).toLocalDate();
			log.info("lastActivePeriod {}", lastActivePeriod);
			LocalDate monthDt = DateUtils.getStartDateOfPeriod(DateUtils.toLocalDateTime(month)).toLocalDate();
			log.info("monthDt {}", monthDt);
			log.info("terminal.getCounterActivation() {}", terminal.getCounterActivation());
			// getMonths is only the months part of the period, so across a year boundary this
			// logged value differs from the total added below.
			log.info("Period.between(lastActivePeriod, monthDt).getMonths() {}", Period.between(lastActivePeriod, monthDt).getMonths());
			// Adds the total number of months between the two period starts. For example, 1 March
			// to 1 May adds 2, and the same month adds 0.
			terminal.setCounterActivation(terminal.getCounterActivation() + ((int) Period.between(lastActivePeriod, monthDt).toTotalMonths()));
			log.info("terminal.getCounterActivation() 2 {}", terminal.getCounterActivation());
			// Stores the month as passed in; the next run normalises it again before comparing.
			terminal.setLastActivePeriod(month);
			terminalService.update(terminal);
			result.addNbItemsCorrectlyProcessed(1L);
		} catch (Exception e) {
			Log.error(e.getMessage());
			result.addNbItemsProcessedWithError(1L);
			result.addReport(new StringBuilder().append("Error when incrementing terminal").append(terminal.getSerialNumber()).append(" activation counter").toString());
		}
	}
}
