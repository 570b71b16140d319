/*
 * Handles one rejected-transactions file per call inside a required transaction. It first renames
 * the file with a processing suffix carrying the current cluster node. The service then parses it
 * for the credit-or-debit category read from the job's custom field. The returned infos are copied
 * into a custom bean, and their report and counters go into the shared job result. The infos then
 * either go to the lot service with the file moved to the archive directory, or the file goes to
 * the reject directory. Any exception is recorded on the result and sends the file to reject.
 */
package org.cyberix.admin.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.beanutils.BeanUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.CustomDDRejectFileInfos;
import org.cyberix.admin.sepa.DDRejectFileInfos;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.commons.utils.FileUtils;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.service.payments.impl.CustomSepaRejectedTransactionsService;
import org.cyberix.service.payments.impl.DDRequestBuilderInterface;
import org.cyberix.service.payments.impl.DDRequestLOTService;
import org.cyberix.service.payments.impl.SepaBusinessException;
import org.slf4j.Logger;

@Stateless
public class CustomSepaRejectedTransactionsJobBeanV3 extends BaseJobBean {

	/**
	 * The value is upper-cased and passed to OperationCategoryEnum.valueOf, so "Credit" is looked
	 * up as "CREDIT". A name with no matching constant throws IllegalArgumentException, and a null
	 * value throws NullPointerException; the outer catch records either one.
	 */
	private static final String PARAM_CREDIT_OR_DEBIT = "RejectSepaJob_creditOrDebit";
	/**
	 * The suffix is followed by the cluster node name, so a file being worked on is marked with
	 * the node that claimed it.
	 */
	private static final String PROCESSING_SUFFIX = ".processing_";
	private static final String STRING_SEPARATOR = " : ";
	private static final String FAILED_ = " failed : ";
	private static final String DONE_ = " done";
	private static final String PROCESSING_ = "Processing ";
	private static final String REPORT_FILE_SEPARATOR = "----------------------------------------------";

	@Inject
	private Logger log;

	@Inject
	private DDRequestLOTService ddRequestLotService;

	@EJB
	private CustomSepaRejectedTransactionsService customSepaRejectedTransactionsService;


	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void execute(JobExecutionResultImpl result, JobInstance jobInstance, File file,
						DDRequestBuilderInterface ddRequestBuilderInterface, String inputDir, String archiveDir,
						String rejectDir) throws BusinessException {

		CustomDDRejectFileInfos customDdRejectFileInfos = new CustomDDRejectFileInfos();
		File currentFile = null;
		String fileName = file.getName();

		try {
			// From here on, currentFile is the renamed file, while fileName still holds the
			// original name used in reports and as the name at the destination.
			currentFile = FileUtils.addExtension(file, PROCESSING_SUFFIX + EjbUtils.getCurrentClusterNode());

			OperationCategoryEnum operationCategory = OperationCategoryEnum
					.valueOf(((String) jobInstance.getCfValue(PARAM_CREDIT_OR_DEBIT)).toUpperCase());

			DDRejectFileInfos ddRejectFileInfos = null;
			try {
				ddRejectFileInfos = customSepaRejectedTransactionsService.processRejectedFile(operationCategory,
						ddRequestBuilderInterface, currentFile);
			} catch (SepaBusinessException sbe) {
				// A SepaBusinessException still carries parsed infos, so counters, the report and
				// routing go on with them instead of failing the file.
				ddRejectFileInfos = sbe.getCustomDDRejectFileInfos();
			} catch (Exception e) {
				// Any other failure is wrapped and reaches the outer catch, which moves the file
				// to reject.
				throw new BusinessException(e.getLocalizedMessage(), e);
			}

			if (ddRejectFileInfos != null) {
				// BeanUtils.copyProperties takes the destination first, copying each matching
				// property of the returned infos into the custom bean.
				BeanUtils.copyProperties(customDdRejectFileInfos, ddRejectFileInfos);
				if (customDdRejectFileInfos != null) {
					String report = String.format("Fichier : %s%n%s%n%s%n%s", fileName, REPORT_FILE_SEPARATOR,
							customDdRejectFileInfos.toString(), REPORT_FILE_SEPARATOR);
					result.addReport(report);
					result.addNbItemsCorrectlyProcessed(customDdRejectFileInfos.getNbItemsOk());
					result.addNbItemsProcessedWithError(customDdRejectFileInfos.getNbItemsKo());
					result.addNbItemsProcessedWithWarning(customDdRejectFileInfos.getNbItemsWarn());

					// A file is archived when at least one item is OK or the whole DD request file
					// was rejected. For example, 0 OK and 3 KO on a file that was not rejected
					// goes to the reject directory.
					if (customDdRejectFileInfos.getNbItemsOk() > 0
							|| customDdRejectFileInfos.isTheDDRequestFileWasRejected()) {
						// The lot service runs before the move, so if it throws, the outer catch
						// sends the file to reject instead of archive.
						ddRequestLotService.processRejectFile(customDdRejectFileInfos, result);
						moveToDirSafely(currentFile, archiveDir, fileName);
						result.addReport(PROCESSING_ + fileName + DONE_);
					} else {
						moveToDirSafely(currentFile, rejectDir, fileName);
					}
				}
			}
		} catch (Exception e) {
			// The error is recorded under the original name, not the renamed one.
			result.registerError(fileName + STRING_SEPARATOR + e.getMessage());
			log.error(PROCESSING_ + file.getName() + FAILED_ + e.getLocalizedMessage(), e);
			moveToDirSafely(currentFile, rejectDir, fileName);
		} finally {
			// Déplacer le fichier en cours vers le répertoire de rejet si toujours présent
			if (currentFile != null && currentFile.exists()) {
				moveToDirSafely(currentFile, rejectDir, fileName);
			}
		}
	}

	/**
	 * Does nothing for a null or missing file, and replaces a file of the same name in targetDir.
	 * A failed move is only logged; the finally block of execute then tries the reject directory
	 * and otherwise leaves the tagged file in place.
	 */
	private void moveToDirSafely(File file, String targetDir, String fileName) {
		if (file != null && file.exists()) {
			try {
				Files.move(file.toPath(), Paths.get(targetDir, fileName), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				log.error("Failed to move file {} to {}", fileName, targetDir, e);
			}
		}
	}
}
