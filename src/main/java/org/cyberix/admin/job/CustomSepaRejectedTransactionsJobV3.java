/*
 * Runs as a scheduled payment job that looks in a chroot-relative input directory for files
 * matching a configured prefix and extension and gives each one to the per-file bean on a small
 * thread pool. execute resolves the DD request builder and string parameters and creates the
 * input, reject and archive directories. It then counts matching files, either returning early
 * with a report or setting the number of items to process before dispatching. Every worker shares
 * the same JobExecutionResultImpl and builder instance. This method runs with transactions NEVER,
 * so each file gets its own transaction from the bean's REQUIRED method. getCustomFields declares
 * the five parameters that this class and the bean read.
 */
package org.cyberix.admin.job;

import com.networknt.schema.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.payments.DDRequestBuilder;
import org.cyberix.service.job.Job;
import org.cyberix.service.payments.impl.DDRequestBuilderFactory;
import org.cyberix.service.payments.impl.DDRequestBuilderInterface;
import org.cyberix.service.payments.impl.DDRequestBuilderService;

@Stateless
public class CustomSepaRejectedTransactionsJobV3 extends Job {
    private static final String ARCHIVE_DIR = "archive";
	private static final String REJECT_DIR = "reject";

	private static final String PARAM_DD_REQUEST_BUILDER = "RejectSepaJob_ddRequestBuilder";
	private static final String PARAM_FILE_PREFIX = "RejectSepaJob_fileNamePrefix";
	private static final String PARAM_FILE_EXTENSION = "RejectSepaJob_fileNameExtension";
	private static final String PARAM_INPUT_DIR = "RejectSepaJob_inputDir";

	/**
	 * Four fixed threads feed from a queue of ten. When all four are busy and ten tasks wait,
	 * CallerRunsPolicy makes the scanning thread process the next file itself, which pauses the
	 * directory walk.
	 */
	private static final int PARALLELISM = 4;
	private static final int QUEUE_SIZE = 10;

	@Inject
	private ParamBeanFactory paramBeanFactory;

	@Inject
	private CustomSepaRejectedTransactionsJobBeanV3 customSepaRejectedTransactionsJobBeanV3;

	@Inject
	private DDRequestBuilderService ddRequestBuilderService;

	@Inject
	private DDRequestBuilderFactory ddRequestBuilderFactory;

	@TransactionAttribute(TransactionAttributeType.NEVER)
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
		try {
			DDRequestBuilderInterface ddRequestBuilderInterface = resolveDDRequestBuilder(jobInstance);
			String prefix = getStringParam(jobInstance, PARAM_FILE_PREFIX);
			String extension = getStringParam(jobInstance, PARAM_FILE_EXTENSION);
			String inputDir = resolveInputDir(jobInstance);
			// Reject and archive sit inside the input directory, but isMatchingFile only accepts
			// regular files, so these subdirectories are never picked up.
			String rejectDir = inputDir + File.separator + REJECT_DIR;
			String archiveDir = inputDir + File.separator + ARCHIVE_DIR;

			ensureDirectoriesExist(inputDir, rejectDir, archiveDir);


			// The count comes from a separate listing taken before dispatch, so files added or
			// removed in between make nbItemsToProcess differ from the number actually handled.
			long nbFiles = countMatchingFiles(inputDir, prefix, extension);
			if (nbFiles == 0) {
				result.setReport("No files found in input directory : " + inputDir);
				return result;
			}

			result.setNbItemsToProcess((int) nbFiles);
			processFilesParallel(jobInstance, result, ddRequestBuilderInterface, inputDir, archiveDir, rejectDir, prefix, extension);

		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			result.registerError(e.getLocalizedMessage());
		}
		return result;
	}


	private void processFilesParallel(JobInstance jobInstance, JobExecutionResultImpl result,
									  DDRequestBuilderInterface ddRequestBuilderInterface,
									  String inputDir, String archiveDir, String rejectDir,
									  String prefix, String extension) throws IOException, InterruptedException {

		ThreadPoolExecutor executor = new ThreadPoolExecutor(
				PARALLELISM, PARALLELISM, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<>(QUEUE_SIZE),
				new ThreadPoolExecutor.CallerRunsPolicy()
		);

		Path dir = Paths.get(inputDir);

		// The filter is applied as the stream is iterated, so matching is checked file by file
		// during the loop.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, path -> isMatchingFile(path, prefix, extension))) {
			for (Path path : stream) {
				// Checked before each submit: once the job no longer runs on this node, no further
				// files are submitted, though tasks already queued still run.
				if (!jobExecutionService.isJobRunningOnThis(jobInstance.getId())) {
					break;
				}

				executor.submit(() -> processSingleFile(path, jobInstance, result, ddRequestBuilderInterface, inputDir, archiveDir, rejectDir));
			}
		}

		// shutdown lets queued tasks finish. awaitTermination waits at most one hour and its
		// boolean is not checked, so the method returns after that hour even if workers are still
		// busy.
		executor.shutdown();
		executor.awaitTermination(1, TimeUnit.HOURS);
	}


	private void processSingleFile(Path path, JobInstance jobInstance, JobExecutionResultImpl result,
								   DDRequestBuilderInterface ddRequestBuilderInterface,
								   String inputDir, String archiveDir, String rejectDir) {
		File file = path.toFile();
		try {
			// The bean is injected, so the call goes through the container and applies the bean's
			// REQUIRED transaction per file on the worker thread.
			customSepaRejectedTransactionsJobBeanV3.execute(result, jobInstance, file, ddRequestBuilderInterface,
					inputDir, archiveDir, rejectDir);
		} catch (Exception e) {
			// Anything escaping the bean is only logged here, so one file's failure does not stop
			// the other workers.
			log.error("Error processing file {}", file.getName(), e);
		}
	}


	/**
	 * Matching is case-sensitive on the bare file name. With prefix "REJ" and extension ".xml",
	 * "REJ_01.xml" matches, but "rej_01.xml" and a directory named "REJ.xml" do not. A file
	 * already given the processing suffix no longer ends with the extension.
	 */
	private boolean isMatchingFile(Path path, String prefix, String extension) {
		String fileName = path.getFileName().toString();
		return Files.isRegularFile(path)
				&& fileName.startsWith(prefix)
				&& fileName.endsWith(extension);
	}

	private long countMatchingFiles(String inputDir, String prefix, String extension) throws IOException {
		try (Stream<Path> stream = Files.list(Paths.get(inputDir))) {
			return stream.filter(path -> isMatchingFile(path, prefix, extension)).count();
		}
	}

	/**
	 * The builder parameter must be an entity reference whose code is non-blank and names an
	 * existing DDRequestBuilder. Each failing step raises a BusinessException that execute's catch
	 * registers.
	 */
	private DDRequestBuilderInterface resolveDDRequestBuilder(JobInstance jobInstance) {
		EntityReferenceWrapper wrapper = (EntityReferenceWrapper) getParamOrCFValue(jobInstance, PARAM_DD_REQUEST_BUILDER);
		if (wrapper == null) {
			throw new BusinessException("Param " + PARAM_DD_REQUEST_BUILDER + " cannot be empty.");
		}
		String code = wrapper.getCode();
		if (StringUtils.isBlank(code)) {
			throw new BusinessException("DDRequestBuilder wrapper code cannot be empty.");
		}
		DDRequestBuilder builder = ddRequestBuilderService.findByCode(code);
		if (builder == null) {
			throw new BusinessException("No DDRequestBuilder with code " + code + " found");
		}
		try {
			return ddRequestBuilderFactory.getInstance(builder);
		} catch (Exception e) {
			throw new BusinessException("Error getting DDRequestBuilder instance", e);
		}
	}

	/**
	 * The cast makes a non-string value throw ClassCastException. A null prefix or extension makes
	 * the later startsWith or endsWith throw NullPointerException, which execute's catch records.
	 */
	private String getStringParam(JobInstance jobInstance, String key) {
		return (String) getParamOrCFValue(jobInstance, key);
	}

	private String resolveInputDir(JobInstance jobInstance) {
		String inputDir = getStringParam(jobInstance, PARAM_INPUT_DIR);
		// Every ".." is removed, so "/in/../x" becomes "/in//x" while "a.b" stays. The chroot
		// directory is prepended, and a null parameter throws.
		return paramBeanFactory.getChrootDir() + inputDir.replaceAll("\\.\\.", "");
	}

	/**
	 * The boolean from mkdirs is not checked; if creation fails, the later listing or file moves
	 * fail instead.
	 */
	private void ensureDirectoriesExist(String... dirs) {
		for (String path : dirs) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

    @Override
    public JobCategoryEnum getJobCategory() {
        // Files the job under the payment category.
        return CyberixJobCategoryEnum.PAYMENT;
    }
    
    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // Every template applies to this job's instances and sits on the Configuration tab at
        // fields 0 to 4. Each code must equal the key that execute or the bean reads.
        Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();
        
        CustomFieldTemplate inputDirectoryCF = new CustomFieldTemplate();
        inputDirectoryCF.setCode(PARAM_INPUT_DIR);
        inputDirectoryCF.setAppliesTo("JobInstance_CustomSepaRejectedTransactionsJobV3");
        inputDirectoryCF.setActive(true);
        inputDirectoryCF.setDescription(resourceMessages.getString("flatFile.inputDir"));
        inputDirectoryCF.setFieldType(CustomFieldTypeEnum.STRING);
        inputDirectoryCF.setDefaultValue(null);
        inputDirectoryCF.setValueRequired(true);
        inputDirectoryCF.setMaxValue(256L);
        inputDirectoryCF.setGuiPosition("tab:Configuration:0;field:0");
        result.put(PARAM_INPUT_DIR, inputDirectoryCF);

        CustomFieldTemplate fileNamePrefixCF = new CustomFieldTemplate();
        fileNamePrefixCF.setCode(PARAM_FILE_PREFIX);
        fileNamePrefixCF.setAppliesTo("JobInstance_CustomSepaRejectedTransactionsJobV3");
        fileNamePrefixCF.setActive(true);
        fileNamePrefixCF.setDescription(resourceMessages.getString("flatFile.fileNamePrefix"));
        fileNamePrefixCF.setFieldType(CustomFieldTypeEnum.STRING);
        fileNamePrefixCF.setDefaultValue(null);
        fileNamePrefixCF.setValueRequired(true);
        fileNamePrefixCF.setMaxValue(256L);
        fileNamePrefixCF.setGuiPosition("tab:Configuration:0;field:1");
        result.put(PARAM_FILE_PREFIX, fileNamePrefixCF);

        CustomFieldTemplate fileNameExtensionCF = new CustomFieldTemplate();
        fileNameExtensionCF.setCode(PARAM_FILE_EXTENSION);
        fileNameExtensionCF.setAppliesTo("JobInstance_CustomSepaRejectedTransactionsJobV3");
        fileNameExtensionCF.setActive(true);
        fileNameExtensionCF.setDescription(resourceMessages.getString("flatFile.fileNameExtension"));
        fileNameExtensionCF.setFieldType(CustomFieldTypeEnum.STRING);
        fileNameExtensionCF.setDefaultValue(null);
        fileNameExtensionCF.setValueRequired(true);
        fileNameExtensionCF.setMaxValue(256L);
        fileNameExtensionCF.setGuiPosition("tab:Configuration:0;field:2");
        result.put(PARAM_FILE_EXTENSION, fileNameExtensionCF);

        // An ENTITY field restricted to DDRequestBuilder, whose stored reference
        // resolveDDRequestBuilder reads back as an EntityReferenceWrapper.
        CustomFieldTemplate payentGatewayCF = new CustomFieldTemplate();
        payentGatewayCF.setCode(PARAM_DD_REQUEST_BUILDER);
        payentGatewayCF.setAppliesTo("JobInstance_CustomSepaRejectedTransactionsJobV3");
        payentGatewayCF.setActive(true);
        payentGatewayCF.setDescription("DDRequest builder");
        payentGatewayCF.setFieldType(CustomFieldTypeEnum.ENTITY);
        payentGatewayCF.setEntityClazz(DDRequestBuilder.class.getName());
        payentGatewayCF.setValueRequired(true);
        payentGatewayCF.setGuiPosition("tab:Configuration:0;field:3");
        result.put(PARAM_DD_REQUEST_BUILDER, payentGatewayCF);

        // The bean upper-cases the stored choice before OperationCategoryEnum.valueOf, so
        // whichever side of these entries is stored must match an enum name, ignoring case.
        Map<String, String> lisValuesCreditDebit = new HashMap<String, String>();
        lisValuesCreditDebit.put("Credit", "Payment");
        lisValuesCreditDebit.put("Debit", "Refund");

        CustomFieldTemplate creditOrDebitCF = new CustomFieldTemplate();
        // This literal repeats the bean's PARAM_CREDIT_OR_DEBIT; the two must stay identical or
        // the bean reads no value.
        creditOrDebitCF.setCode("RejectSepaJob_creditOrDebit");
        creditOrDebitCF.setAppliesTo("JobInstance_CustomSepaRejectedTransactionsJobV3");
        creditOrDebitCF.setActive(true);
        // Without a chosen value, "Credit" is stored, which the bean turns into "CREDIT".
        creditOrDebitCF.setDefaultValue("Credit");
        creditOrDebitCF.setDescription(resourceMessages.getString("jobExecution.paymentOrRefund"));
        creditOrDebitCF.setFieldType(CustomFieldTypeEnum.LIST);
        creditOrDebitCF.setValueRequired(true);
        creditOrDebitCF.setListValues(lisValuesCreditDebit);
        creditOrDebitCF.setGuiPosition("tab:Configuration:0;field:4");
        result.put("RejectSepaJob_creditOrDebit", creditOrDebitCF);

        return result;
    }

}
